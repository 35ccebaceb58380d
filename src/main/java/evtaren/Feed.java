package evtaren;

   /* STATIC DATA CLASSES */

/**This class encompasses the Feed data structure queried from Google.
 * 
 *
 */

public class Feed
{
	public String id;				//	- Google feed ID, use this when you want to edit things
	public String title;			//	- Feed title
	private String sortid;					// 	- not sure what this does, keeping it just in case
	private float firstitemmsec;			//	- entry timestamp? keeping it just in case
	
	public Feed(String id, String title, String sortid, float firstitemmsec)
	{
		this.id = id;
		this.title = title;
		this.sortid = sortid;
		this.firstitemmsec = firstitemmsec;
	}
	
	/**
	 * Used for search results, which carry only an id and a title; sortid defaults to "0" and
	 * firstitemmsec to 0.
	 */
	public Feed(String id, String title) {
		this.id = id;
		this.title = title;
		sortid = "0";
		firstitemmsec = 0;
	}
}
