package evtaren;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**This is a class for extracting values from the JSON object that is obtained from Google Reader via its search directory API for feeds
 * 
 *
 */
public class GSearchList
{
	/**
	 * Static and never cleared here, so results from every instance and every page accumulate in
	 * one list; 250 is only the initial capacity.
	 */
	public static ArrayList<Feed> gsfeeds = new ArrayList<Feed>(250);
	public int moreresults = 0;		//	start index of the next page if more results exist, -1 otherwise
	
	public GSearchList()
	{}
	
	/**Primary constructor, used to extract a Google search directory JSON output and save contents into the chosen preset structures
	 * @param jslist - JSON object read from search queries
	 */
	public GSearchList(String jslist) 
	{
		moreresults = this.extractresults(jslist);
	}
	
	/**
	 * Returns the start index of the next page, or -1 when there is none, the input is null, or
	 * the JSON fails to parse.
	 */
	public int extractresults(String jslist)
	{
		//	no results to read, as when GReader.GetSearchList found none on the page
		if (jslist == null)
		{
			return -1;
		}
		try 
		{
			JSONObject jsonlist = new JSONObject(jslist);
			JSONArray results = jsonlist.getJSONArray("results");
			
			// Feeds added before a JSONException stay in the list.
			for (int x = 0; x< results.length(); x++)
			{
				JSONObject j = results.getJSONObject(x);
				String title = new String (j.getString("title"));	    //	- Google Feed Title
				String id = new String (j.getString("streamid"));	    //	- Google Feed ID
				
				//	instancing new objects 
				gsfeeds.add(new Feed(id, title));
			}
			JSONObject k = jsonlist.getJSONObject("pagestatus");
			String continuing = new String (k.getString("hasnextpage"));
			
			//	return the start index of the next page if more results exist
			if (continuing.equals("true"))
			{
				// A non-numeric nextpagestart throws NumberFormatException, which the
				// JSONException catch does not handle.
				return Integer.parseInt(k.getString("nextpagestart"));
			}
			return -1;
		}
		
	    catch (JSONException e)
		{
		    System.err.println("JSON parsing error: " + e.getMessage());
		    e.printStackTrace();
		    return -1;
		}
	}
	
	public void printlist()
	{
		System.out.println("List size = " + gsfeeds.size());
		for(int i = 0; i < gsfeeds.size(); i++)
		{
			System.out.println("id: " + gsfeeds.get(i).id);
			System.out.println("title: " + gsfeeds.get(i).title);
		}
	}

}
