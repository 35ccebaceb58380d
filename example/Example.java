// One short example that starts each job of the library, against the service that greader.server names
// Run: java -Dgreader.server=http://localhost:8080 -cp "target/classes:target/dependency/*" example/Example.java EMAIL PASSWORD COMMAND [ARG]
import evtaren.GFeedList;
import evtaren.GReader;
import evtaren.GSearchList;

public class Example
{
	public static void main(String[] args) throws Exception
	{
		GReader reader = new GReader();
		// Connect gives false on a wrong password and does not throw, so a failed sign-in ends the
		// run quietly. Fewer than three arguments throw here instead.
		if (!reader.Connect(args[0], args[1]))
		{
			System.out.println("Sign-in failed");
			return;
		}
		if (args[2].equals("list"))
		{
			reader.GetSubscriptionList();
			// The list is written to subscriptions.xml in the working directory, replacing any
			// earlier file, and GFeedList then reads that same file back.
			reader.writetofile("subscriptions.xml");
			new GFeedList("subscriptions.xml").printlist();
		}
		else if (args[2].equals("subscribe"))
			System.out.println("Subscribe: " + reader.Subscribe(args[3]));
		else if (args[2].equals("unsubscribe"))
			System.out.println("Unsubscribe: " + reader.Unsubscribe(args[3]));
		else if (args[2].equals("search"))
		{
			//	fetching every page of results
			GSearchList search = new GSearchList(reader.GetSearchList(args[3], 0));
			// -1 means there is no further page. Any other value is the start offset of the next
			// page.
			while (search.moreresults != -1)
				search.moreresults = search.extractresults(reader.GetSearchList(args[3], search.moreresults));
			search.printlist();
		}
	}
}
