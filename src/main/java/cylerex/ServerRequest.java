/*
 * Runnable that posts payload to the server URL and records the outcome in GameData.status: 2 plus
 * a toast timestamp when the reply text is exactly "return", and 3 on any exception; any other
 * reply leaves status unchanged.
 */
package cylerex;

public class ServerRequest implements Runnable{

  HttpFetcher http = new HttpFetcher();
  // The setting cylerex.server (host or host:port) points the upload elsewhere.
  String ip = System.getProperty("cylerex.server");

  /**
   * Built once per instance, so the property is read when the request is constructed.
   */
  String urlStr = "http://"+(ip != null ? ip : "203.0.113.10")+"/cutedress/";

  byte[] payload;

  public ServerRequest(byte[] payload)
  {                                           
      this.payload = payload;
  }
  
  public void run()
  {
	try
	{
		byte[] data = http.request(urlStr, null, payload, payload.length );
		String str = new String(data, "UTF-8");
		System.out.println(str);
		if (str.equals("return"))
		{
		    GameData.status = 2;
		    DressingCanvas.lastToastMillis = System.currentTimeMillis();
		}
    }
    catch(Exception e)
    {
    	GameData.status = 3;
    	e.printStackTrace();
    }
  }

}
