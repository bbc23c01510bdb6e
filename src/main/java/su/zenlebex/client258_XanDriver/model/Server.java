/*
 * Holds one server entry in a ServerData instance and converts it to and from a JSONObject, along
 * with a host:port address and a display string built from the same fields. fromJson copies only
 * keys that are present and non-null, so values already set survive a partial JSON. toJson leaves
 * out an empty host and a null port, so the two methods round-trip those fields without adding
 * blanks. getAddress feeds toString, which puts the title in front.
 */
package su.zenlebex.client258_XanDriver.model;

import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.model.data.ServerData;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.ParcelableCreatorFactory;

public class Server extends ParcelableJsonObject {

    public ServerData serverData;
    
	public static final Parcelable.Creator<Server> CREATOR = new ParcelableCreatorFactory<Server>().createCreator(Server.class);
    
    public Server() {
    	serverData = new ServerData();
    }
	
	@Override
	public JSONObject toJson() {
        JSONObject serverJson = new JSONObject();
        // A JSONException is printed and swallowed, so the returned object may lack the keys after
        // the put that failed.
        try {
        	serverJson.put("id", serverData.id);
        	serverJson.put("title", serverData.title);
        	if(!CommonUtils.isEmpty(serverData.host)) serverJson.put("host", serverData.host);
        	if(serverData.port != null)   serverJson.put("port", serverData.port);
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return serverJson;
    }

    @Override
    public void fromJson(JSONObject serverJson) {
        try {
        	// A key whose value can't be read as the expected type throws, which skips the keys
        	// checked after it while the ones before stay set.
        	if(serverJson.has("id") && !serverJson.isNull("id"))                   setId(serverJson.getInt("id"));
        	if(serverJson.has("title") && !serverJson.isNull("title"))             setTitle(serverJson.getString("title"));
        	if(serverJson.has("host") && !serverJson.isNull("host"))               setHost(serverJson.getString("host"));                     
        	if(serverJson.has("port") && !serverJson.isNull("port"))               setPort(serverJson.getInt("port"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getAddress() {
        String address = "";
        
        if(!CommonUtils.isEmpty(serverData.host)) address = serverData.host;
        // The colon is added even when the host was empty. Host empty with port 7000 gives
        // ":7000", host srv1 with no port gives "srv1", and neither gives "".
        if(serverData.port != null) address += ":" + serverData.port;
        
        return address;
    }

    public String getHost() {
        return serverData.host;
    }

    public void setHost(String host) {
        this.serverData.host = host;
    }

    public void setId(Integer id) {
        serverData.id = id;
    }

    public void setPort(Integer port) {
        serverData.port = port;
    }

    public void setTitle(String title) {
        serverData.title = title;
    }

    @Override
    public String toString() {
    	String serverAsString = "";
    	if(!CommonUtils.isEmpty(serverData.title)) serverAsString += serverData.title + " ";
    	// Example: title Main, host srv1 and port 7000 give "Main <srv1:7000>"; with an empty
    	// title the result is only "<srv1:7000>".
    	serverAsString += "<" + getAddress() + ">";
    	return serverAsString;
    }

}
