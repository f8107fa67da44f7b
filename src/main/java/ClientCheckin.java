import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ClientCheckin {

	protected CheckinRequestThread checkinThread;
	//  The checkin directory, from the checkin.dir system property
	protected String checkinDir;
	//  Count of response names given out, which keeps names given in the same second apart
	protected int responseCount;
	
	class Client
	{
		public String lastName;
		public String firstName;
		public String street;
		public String city;
		public String state;
		public String zip;
	}


    //  Class:               CheckinRequestThread
    //  Base Class:          Thread
    //
    //  Purpose: This thread class will monitor the checkin directory for 
    //           incoming Client payload files.  It uses a 1 second timer
    //           between directory scans.
    static class CheckinRequestThread extends Thread {

      protected String directory;
	  private final ClientCheckin owner;
	  
      public CheckinRequestThread(ClientCheckin ClientCheckin,String path) {
         owner = ClientCheckin;
		 directory = new String(path);
         // The thread starts inside its own constructor, so owner and directory must be assigned
         // before this call.
         start();
      }


      //  Inherited Method:    run()
      //
      //  Purpose:  This is the Thread's thread method.  It runs when the
      //            Thread begins executing.  It gets a listing
      //            of all files in the Checkin directory.  It then checks each
      //            file to see if it is a .xml file. If it is then it calls
      //            the owner's ParseFile() that is passed a string of the 
      //            complete path to the file and deletes the file if it succeeded.
      //            This is repeated once every second.
      public void run() {

         try {

            File tmpFile;

            while (true) {
               String[] fileNames = new File(directory).list();
               // If the directory is missing, list() returns null and this scan finds no files.
               if (fileNames == null) fileNames = new String[0];
               int fileLen = fileNames.length;  
               for (int x=0; x<fileLen; x++) {
                  tmpFile=new File(directory,fileNames[x]);
                  //  ignore any filenames in directory that are actually directory names.
                  if (tmpFile.isDirectory()) {
                     continue;
                  }
                  // The suffix match is case-sensitive, so a file ending in ".XML" stays in the
                  // directory.
                  if (tmpFile.getName().endsWith(".xml")) {
                     // A file that failed is kept and retried on the next scan.
                     if (owner.ParseFile(tmpFile.getPath()))
                        tmpFile.delete();
                  }
               }
               sleep(1000);
            }
         } catch(Exception e) {
            e.printStackTrace();
         }
      }
   }
   
   public ClientCheckin()
   {
   	   try
   	   {
		   //  Start my client checkin thread
		   checkinDir = System.getProperty("checkin.dir", "c:\\checkin");
		   checkinThread = new CheckinRequestThread(this,checkinDir);
		   // join waits for the checkin thread, whose loop only ends by an exception, so this
		   // constructor normally never returns.
		   checkinThread.join();
	   }
   	   catch (Exception ex)
   	   {
   	   		ex.printStackTrace();
   	   }
   }
   
	//  Method:   ParseFile
	//  Accesses the data sent to us in the .xml file, logs each Client node
	//  found among the document's top-level nodes and processes it.
	//  Returns false if the file could not be parsed or a response could not be written.
   public synchronized boolean ParseFile(String filename)
   {
	  	try
	  	{
	  		log(" ");
	  		log (" ");
			log("Parsing file " + filename);
			DOMParser parser = new DOMParser();
			//  do not resolve external entities or DTDs from incoming files
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.parse(filename);
			Document doc = parser.getDocument();
			Client client;
	
			//  Walk the document's top-level nodes looking for Client nodes.
			NodeList nodes = doc.getChildNodes();
			// Only top-level nodes are checked, so at most one Client, the root element, is
			// handled per file.
			int numNodes = nodes.getLength();
			for (int i=0; i<numNodes; i++)
			{
				Node node = nodes.item(i);
				if (node.getNodeName().equals("Client"))
				{
					//  This is a Client
					log (" ");
					log ("Received new client data:");
					client = new Client();
					
					//  walk through child nodes for client info
					NodeList attributes = node.getChildNodes();
					client.lastName = getNodeValue("LastName", attributes);
			  		client.firstName = getNodeValue("FirstName", attributes);
					client.street = getNodeValue("street", attributes);
					client.city = getNodeValue("city", attributes);
					client.state = getNodeValue("state", attributes);
					client.zip = getNodeValue("zip", attributes);
					
					//  log what we got
					log("Last name: " + client.lastName);
					log("First name: " + client.firstName);
					log("Street: " + client.street);
					log("City: " + client.city);
					log("State: " + client.state);
					log("Zip: " + client.zip);

		  			if (!ProcessClient(client))
		  				return false;
		  		}
			}		
			parser.reset();
					  		
	  	}
	  	catch (Exception ex)
	  	{
	  		ex.printStackTrace();
	  		return false;
	  	}
	  	// A file with no Client root still returns true.
	  	return true;
   }
   
   //  Method:  ProcessClient
   //
   //  This is where the XML response is built.  It is written to a file
   //  in the response subdirectory of the checkin directory.
   //  Returns false if the response could not be written.
   protected boolean ProcessClient(Client client)
   {
   		DocumentBuilder docBuilder;
   		Document doc = null;
   		
   		try
   		{
   			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
   			factory.setExpandEntityReferences(false);
   			docBuilder = factory.newDocumentBuilder();
   			doc = docBuilder.newDocument();
   			Element rootElement = doc.createElement("Response");
   			doc.appendChild(rootElement);
   			
   			addElem(doc, rootElement, "Last" , client.lastName);
   			addElem(doc, rootElement, "First" , client.firstName);
   			// Every response is marked Approved.
   			addElem(doc, rootElement, "Status" , "Approved");
   			
   			String filename;
   			filename = GetFilename();
   			// The response directory must already exist, or the exception is printed and no
   			// response is written.
   			FileOutputStream fos = new FileOutputStream(new File(new File(checkinDir, "response"), filename));
   			XMLSerializer ser = new XMLSerializer(fos, null);
   			ser.serialize(doc);
   			ser.reset();
   			fos.close();

   			doc = null;
   		}
   		catch(Exception ex)
   		{
   			ex.printStackTrace();
   			return false;
   		}
   		return true;
	}

	public Node addElem(Document doc, Node elem, String attr, String value) throws IOException
   {
      Node attrElem = doc.createElement(attr);
      Text attrVal  = doc.createTextNode(value); 
      elem.appendChild(attrElem);
      attrElem.appendChild(attrVal); 
      // This returns the text node, not the new element.
      return attrVal;
   }
   
	protected String getNodeValue(String nodeName, NodeList nodes) {
		
		try
		{
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Node node = nodes.item(i);
	
				// Names match case-insensitively, and the first matching child with a text node
				// wins. A missing child, a child without text, or any exception gives "".
				if (node.getNodeName().equalsIgnoreCase(nodeName))
				{
					NodeList childNodes = node.getChildNodes();
					for (int j = 0; j < childNodes.getLength(); j++)
					{
						Node data = childNodes.item(j);
						if (data.getNodeType() == Node.TEXT_NODE)
							return data.getNodeValue();
					}
				}
			}
			return "";
		}
		catch (Exception ex)
		{
			return "";
		}
	}

	private String GetFilename() {
		//  response_<hour><minute><second><month><date><year>_<count>.XML
		Date now = new Date();
		DateFormat df = DateFormat.getTimeInstance();
		// format loads now into the formatter's calendar, which the fields below read from. Its
		// string result is not used.
		df.format(now);
		Calendar cal = df.getCalendar();
	
		// Fields are zero-padded, the hour runs 0-23 and the month 1-12.
		return String.format("response_%02d%02d%02d%02d%02d%d_%d.XML", cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE),
				cal.get(Calendar.SECOND),
				cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DATE),
				cal.get(Calendar.YEAR),
				++responseCount);
	}
  
	
   protected void log(String Message)
   {
   	System.out.println(Message);
   }

	public static void main(String args[])
	{
		new ClientCheckin();
	}

}
