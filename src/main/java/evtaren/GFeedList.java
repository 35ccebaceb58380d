package evtaren;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**This class is the main class for parsing of the XML files provided by Google
 * 
 *
 */
public class GFeedList
{
	
	/* STATIC FIELDS */
	public static Feed[] gfeed;			//  - array containing the list of all the feeds the subscriber owns, starting at index 1
	/**
	 * Number of filled slots; printlist reads gfeed[1] through gfeed[listsize]. Both fields are
	 * static, so each new GFeedList replaces them for every instance.
	 */
	public static int listsize;			//	- list size

	public GFeedList(String filename)
	{
		try
		{
	          // Parse the given XML file, saving registered values as we go
	          SAXBuilder builder = new SAXBuilder();
	          Document doc = builder.build(new File(filename));
	          
	          //initializing protocol data
	          Element       root          = doc.getRootElement();
	          Element 	    list		  = root.getChild("list");
	          List			feeds 		  = list.getChildren();
	          // One extra slot because feeds are stored from index 1 and gfeed[0] stays null;
	          // three feeds give an array of length 4.
	          gfeed 					  = new Feed[feeds.size()+1];
	          listsize 					  = feeds.size();
	          
	          int feedcount = 0;
	          //Each feed
	          for(Iterator i = feeds.iterator(); i.hasNext();)
	          {
	        	// Incremented before the store, so the first feed lands at index 1.
	        	feedcount++;
	        	Element object = (Element)i.next();

	        	List 	tags		= object.getChildren();
	        	Iterator j = tags.iterator();
	        	// Tags missing from an entry leave these as empty strings and 0; a tag repeated in
	        	// one entry keeps its last value.
	        	String id = new String();
	        	String title = new String();
	        	String sortid = new String();
	        	float firstitemmsec = 0;
	        	
	        	//Grouping up elements each
	        	while (j.hasNext())
 	        	{
	        		Element current = (Element)j.next();
	        		// A child without a name attribute throws here, and the catch below then sets
	        		// listsize to 0.
	        		String attr = new String(current.getAttributeValue("name"));
	        		
	        		//Sorting out elements, obtaining contents
	        		if (attr.equals("id"))
	        		{
	        			id = current.getTextTrim();
	        		}
	        		if (attr.equals("title"))
	        		{
	        			title = new String(current.getTextTrim());
	        		}
	        		if (attr.equals("sortid"))
	        		{
	        			sortid = new String(current.getTextTrim());
	        		}
	        		if (attr.equals("firstitemmsec"))
	        		{
	        			firstitemmsec = Float.parseFloat(current.getTextTrim());
	        		}
 	        	}
	        	
	        	//Filed up individual class objects
	        	gfeed[feedcount] = new Feed(id, title, sortid, firstitemmsec);
	          }
		}
	    catch (Exception e)
	    {
              System.out.println("Error!"); 
              // Any failure, a missing list element included, makes printlist print nothing,
              // though gfeed may still hold feeds stored before the failure.
              listsize = 0;
              e.printStackTrace();
	    }
	}
	
	
	
	/*ACCESSING FUNCTIONS*/
	public void printlist()
	{
		for(int x=1; x<(listsize+1); x++)
		{
			System.out.println("id: " + gfeed[x].id);
			System.out.println("title: " + gfeed[x].title);
		}
	}
}
