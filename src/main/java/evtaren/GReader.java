package evtaren;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.util.EncodingUtil;

/**This is the main interface class
 * @param username - uses username & password to log in to Google Reader, obtaining SID & token for modifications later
 * @param password - contains the password
 * @param client	- HTTP client for post & get methods
 * @param token	- token for modifications, obtained upon login
 * @param subscription_list	- subscription list string concatenated from the XML output
 * @param searchlist	- a list from the search directory function in JSON format
 */
public class GReader 
{	
	private String username, password, SID, token, subscription_list, searchlist;
	public HttpClient client = new HttpClient();
	/**
	 * Every request URL appends a path to this value, so a trailing slash here would double the
	 * slash in each path.
	 */
	private String server = System.getProperty("greader.server", "https://www.google.com");	//	- service address, set greader.server to point at another
	
	/** This method allows the creation of a GReader instance that consists of an already connected Google Reader user logged in with their login/pass combination.
	 * @return true - if successful
	 * @return false - if not successful
	 */
	public boolean Connect() 
	{
		//	Error pointer, will evaluate to 1 if error occured
		int error = 0;
		
		//	Generating login request
		
		// Generating Login url string
		String loginurl = server + "/accounts/ClientLogin";
		PostMethod postlogin = new PostMethod(loginurl);
        
		//	Preparing login data
		NameValuePair data[] = {
	                new NameValuePair("Email", username),
	                new NameValuePair("Passwd", password)
	                };
		//	Setting CookiePolicy
		client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		// Set on the shared client, so it governs every later request through this client too: up
		// to three retries, and none for a request already sent in full.
		client.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));
        
		 // Execute the method via post
        try
        {
        	//	preparing & executing post request
        	postlogin.setRequestBody(data);
	        // The early return on a non-200 status still releases the connection through the
	        // finally block.
	        int statusCode = client.executeMethod(postlogin);
	        	
	        //indicates failed login or unsuccessful retrieval
	        if (statusCode != HttpStatus.SC_OK) {
	          System.err.println("Login/SID Acquisition Error: " + postlogin.getStatusLine());
	          return false;
	        }
	
	        //getting SID
	        byte[] responseBody = postlogin.getResponseBody();
	        SID = new String(responseBody);
	
	        // The body is expected to start with the four characters SID= and to hold LSID after
	        // the value; SID=abc, a line break, then LSID=... yields abc after the trim. Without
	        // LSID, substring throws an unchecked exception that none of the catches below handle,
	        // so it leaves Connect.
	        SID = SID.substring(4, SID.indexOf("LSID"));
	        SID = SID.trim();
        }
        catch (HttpException e)
        {
          error = 1;
          System.err.println("Fatal protocol violation: " + e.getMessage());
          e.printStackTrace();
        }
        catch (IOException e)
        {
          error = 1;
          System.err.println("Fatal transport error: " + e.getMessage());
          e.printStackTrace();
        }
        finally
        {
          // releasing the connection
          postlogin.releaseConnection();
        }
        
        //getting token
        HttpMethod gettoken = new GetMethod(server + "/reader/api/0/token");
        
        //using the obtained SID for authoriazation here
        gettoken.setRequestHeader("Cookie", "SID=" + SID);
        
        // This request runs even when the login step caught an exception; error already holds 1
        // then, so Connect still returns false, and SID may still be null, giving the cookie
        // SID=null.
        try
        {
        	 int statusCode = client.executeMethod(gettoken);
     
        	 //indicates failed login or unsuccessful retrieval
 	        if (statusCode != HttpStatus.SC_OK) {
 	          // A non-200 reply only sets error, so its body is still stored as token below even
 	          // though Connect returns false.
 	          error = 1;
 	          System.err.println("Token acquisition failed: " + gettoken.getStatusLine());
 	        }

 	        //getting and formatting token for uses
 	        byte[] responseBody = gettoken.getResponseBody();
 	        token = new String(responseBody);
 	        token = token.trim();
        }
        catch (HttpException e)
        {
          error = 1;
          System.err.println("Fatal protocol violation: " + e.getMessage());
          e.printStackTrace();
        }
        catch (IOException e)
        {
          error = 1;
          System.err.println("Fatal transport error: " + e.getMessage());
          e.printStackTrace();
        }
        finally
        {
          // always release the connection after we're done
          gettoken.releaseConnection();
        }
        
        if (error == 1)
        {	
        	return false;
        }
        
        return true;
	}
	
	/** This method allows the creation of a GReader instance that consists of an already connected Google Reader user logged in with their login/pass combination.
	 * @param user - the user login for the Google Reader account
	 * @param pass - the user password for the Google Reader account
	 * @return true - if successful
	 * @return false - if not successful
	 */
	public boolean Connect(String user, String pass) 
	{
		//	Setting username & password
		this.username = user;
		// Kept on the instance so a later no-argument Connect logs in again with the same pair.
		this.password = pass;
		
		//calling connect method
		return this.Connect();
	}
	
	/**Access method for the authentication token
	 * @return token, if present
	 * @return null, if not present
	 */
	public String GetToken()
	{
		// Null until a Connect call has read a token body.
		return token;
	}
	
	/**Access method for the obtained login SID
	 * @return SID, if present
	 * @return null, if not present
	 */
	public String GetSID()
	{
		return SID;
	}
	
	/**Access method for the subscription list, returns said list in a 'raw' string variety. <br>
	 * recommend using <code>org.jdom.Document</code> for parsing said returned strings
	 * @return subscription_list - obtained subscription list string, if present
	 * @return "null", if not present
	 */
	public String GetSubscriptionList()
	{
		// Authenticates only through the SID cookie, so Connect must have run first; before that
		// the header reads SID=null.
		HttpMethod getlist = new GetMethod(server + "/reader/api/0/subscription/list?output=xml");

        //using the obtained SID for authoriazation here
		getlist.setRequestHeader("Cookie", "SID=" + SID);
        
        // Execute the method.
		String subscriptionlist = "null";
        try
        {
	        int statusCode = client.executeMethod(getlist);
	        	
	        //indicates failed login or unsuccessful retrieval
	        if (statusCode != HttpStatus.SC_OK) {
	          // A non-200 status is only logged; the error body is still read and returned as the
	          // list.
	          System.err.println("Obtaining subscription list failed: " + getlist.getStatusLine());
	        }
	
	        //getting input stream
	        StringBuilder builder = new StringBuilder();
	        String response;
	        BufferedReader in = new BufferedReader (new InputStreamReader(getlist.getResponseBodyAsStream()));
	        // readLine drops line breaks, so the returned text is one line and any text content
	        // that spanned lines is joined with no separator.
	        while ((response = in.readLine()) != null)
	                  builder.append(response);
	        response = builder.toString();
	        subscriptionlist = new String(response);
        }
        catch (HttpException e)
        {
          System.err.println("Fatal protocol violation: " + e.getMessage());
          e.printStackTrace();
        }
        catch (IOException e)
        {
          System.err.println("Fatal transport error: " + e.getMessage());
          e.printStackTrace();
        }
        finally
        {
          // always release the connection after we're done
          getlist.releaseConnection();
        }
        
		// On a caught exception the literal string "null" is stored and returned, not a null
		// reference, so callers must compare against that string.
		this.subscription_list = subscriptionlist;
        return subscriptionlist;
	}
	
	/**Method for writing the obtained subscription list to file
	 * @return true - if successful
	 * @return false - if not successful
	 */
	public boolean writetofile (String filename)
	{
		//file writing
		File file  = new File(filename);
		try 
		{
			// false opens the file for overwriting, so each call replaces the previous contents.
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file, false)));
			// If GetSubscriptionList was never called this field is null, and print writes the
			// text null.
			out.print(subscription_list);
			out.close();
			return true;
		}
		catch (Exception e)
		{
			System.out.println("Error writing to file");
			return false;
		}
	}
	
	/**This method unsubscribes a user from the feed as indicated by a url
	 * @param URL - the URL of the stream to be unsubscribed
	 * @return true - if successful
	 * @return false - if not successful
	 */
	public boolean Unsubscribe(String URL)
	{
		//	Generating POST request
				
		// Generating Unsubscribe url string
		String unsubscribeURL = server + "/reader/api/0/subscription/edit?client=settings";
		// Needs both the SID and the token from a successful Connect; the token goes in the T
		// field.
		PostMethod postedit = new PostMethod(unsubscribeURL);
        
		//	Setting Cookie
        postedit.setRequestHeader("Cookie", "SID=" + this.SID);
        
        //	preparing POST data
		NameValuePair data[] = {
	                new NameValuePair("s", URL),
	                new NameValuePair("ac", "unsubscribe"),
	                new NameValuePair("T", this.token)
	                };
		// Same retry setting as in Connect, reapplied to the shared client parameters.
		client.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));
        
		// Execute the method.
		String response = new String("NO");
        try
        {
        	//	sending post data as request body
        	postedit.setRequestBody(data);
        	int statusCode = client.executeMethod(postedit);
        	
	        //indicates failed login or unsuccessful retrieval
	        if (statusCode != HttpStatus.SC_OK) {
	          System.err.println("Unsubscribe POST error: " + postedit.getStatusLine());
	        }
	
	        //getting response
	        byte[] responseBody = postedit.getResponseBody();
	        // response starts as NO, so a caught exception gives false; the body is compared
	        // untrimmed with OK below, so a non-200 reply gives false unless its body is exactly
	        // OK.
	        response = new String(responseBody);
        }
        catch (HttpException e)
        {
          System.err.println("Fatal protocol violation: " + e.getMessage());
          e.printStackTrace();
        }
        catch (IOException e)
        {
          System.err.println("Fatal transport error: " + e.getMessage());
          e.printStackTrace();
        }
        finally
        {
          // releasing the connection
          postedit.releaseConnection();
        }
		
		//	acknowledgement
		if (response.equals("OK")) 
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**This method subscribes a user to the feed as indicated by a url
	 * @param URL - the URL of the stream to be subscribed
	 * @return true - if successful
	 * @return false - if not successful
	 */
	public boolean Subscribe(String URL)
	{
		//	Generating POST request
				
		// Generating Subscribe url string
		String subscribeURL = server + "/reader/api/0/subscription/edit?client=scroll";
		// Same request as Unsubscribe apart from the ac value and the client query parameter.
		PostMethod postedit = new PostMethod(subscribeURL);
        
		//	Setting Cookie
        postedit.setRequestHeader("Cookie", "SID=" + this.SID);
        
        //	preparing POST data
		NameValuePair data[] = {
	                new NameValuePair("s", URL),
	                new NameValuePair("ac", "subscribe"),
	                new NameValuePair("T", this.token)
	                };
		client.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));
        
		// Execute the method.
		String response = new String("NO");
        try
        {
        	//	sending post data as request body
        	postedit.setRequestBody(data);
        	int statusCode = client.executeMethod(postedit);
        	
	        //indicates failed login or unsuccessful retrieval
	        if (statusCode != HttpStatus.SC_OK) {
	          System.err.println("Unsubscribe POST error: " + postedit.getStatusLine());
	        }
	
	        //getting response
	        byte[] responseBody = postedit.getResponseBody();
	        // Compared untrimmed with OK below; a caught exception keeps the initial NO and gives
	        // false.
	        response = new String(responseBody);
        }
        catch (HttpException e)
        {
          System.err.println("Fatal protocol violation: " + e.getMessage());
          e.printStackTrace();
        }
        catch (IOException e)
        {
          System.err.println("Fatal transport error: " + e.getMessage());
          e.printStackTrace();
        }
        finally
        {
          // releasing the connection
          postedit.releaseConnection();
        }
		
		//	acknowledgement
		if (response.equals("OK")) 
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**This method allows the user to search Google Reader feed directory given a query term
	 * @param searchquery - the search terms used in the query
	 * @param n - index of the first result to fetch, 0 for the first page
	 * @return the JSON list of search results starting at n
	 * @return null, if not present
	 */
	public String GetSearchList(String searchquery, int n)
	{
		HttpMethod getlist;
		//encoding the search terms as the q parameter
		String query = EncodingUtil.formUrlEncode(new NameValuePair[] {new NameValuePair("q", searchquery)}, "UTF-8");
		// The encoded query reads q=... with spaces as + and other characters percent-encoded in
		// UTF-8, so "java news" becomes q=java+news. Only n of 0 omits start; any other n,
		// negative included, is sent as start.
		if (n == 0)
		{
			getlist = new GetMethod(server + "/reader/directory/search?" + query + "&client=scroll");
		}
		//returning more results
		else
		{
			getlist = new GetMethod(server + "/reader/directory/search?" + query + "&start=" + n + "&client=scroll");
		}
        //using the obtained SID for authoriazation here
		getlist.setRequestHeader("Cookie", "SID=" + SID);
        
        // Execute the method.
        try
        {
	        int statusCode = client.executeMethod(getlist);
	        	
	        //indicates failed login or unsuccessful retrieval
	        if (statusCode != HttpStatus.SC_OK) {
	          System.err.println("Obtaining subscription list failed: " + getlist.getStatusLine());
	        }
	
	        //getting input stream
	        StringBuilder builder = new StringBuilder();
	        String response;
	        BufferedReader in = new BufferedReader (new InputStreamReader(getlist.getResponseBodyAsStream()));
	        while ((response = in.readLine()) != null)
	                  builder.append(response);
	        response = builder.toString();
	        String searchlistresponse = new String(response);
	        
	        //cutting the JSON data out of the page script, null if the page holds none
	        int marker = searchlistresponse.lastIndexOf("_DIRECTORY_SEARCH_DATA = ");
	        // The marker text is 25 characters long, so marker + 25 is the first character after
	        // it; the last 9 characters of the page are also dropped. lastIndexOf picks the final
	        // occurrence. If that tail overlaps the start, substring throws an unchecked exception
	        // that escapes this method.
	        searchlist = marker == -1 ? null : searchlistresponse.substring(marker + 25 , searchlistresponse.length() - 9);
        }
        catch (HttpException e)
        {
          System.err.println("Fatal protocol violation: " + e.getMessage());
          e.printStackTrace();
        }
        catch (IOException e)
        {
          System.err.println("Fatal transport error: " + e.getMessage());
          e.printStackTrace();
        }
        finally
        {
          // always release the connection after we're done
          getlist.releaseConnection();
        }
        
		// After a caught exception this field still holds the previous call's result, so that
		// value is returned again.
		return searchlist;
	}
}
