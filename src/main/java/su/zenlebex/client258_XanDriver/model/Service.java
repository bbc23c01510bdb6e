/*
 * Holds a service's id and name in a ServiceData instance and maps them to and from a JSONObject
 * with the keys id and name. The JSON constructor fills a fresh ServiceData through fromJson,
 * while the ServiceData constructor keeps the given object itself.
 */
package su.zenlebex.client258_XanDriver.model;

import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.model.data.ServiceData;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.ParcelableCreatorFactory;

public class Service extends ParcelableJsonObject {
	
    public static final Parcelable.Creator<Service> CREATOR = new ParcelableCreatorFactory<Service>().createCreator(Service.class);
    
    public ServiceData serviceData;
    
    public Service(){
		serviceData = new ServiceData();
	}
    
	@Override
	public JSONObject toJson() {
        JSONObject serviceJson = new JSONObject();
        // Any exception, not only JSONException, is printed and swallowed here, and the partly
        // filled object is still returned.
        try{
            serviceJson.put("id", serviceData.id);
            if(serviceData.name != null && !CommonUtils.isEmpty(serviceData.name)) serviceJson.put("name", serviceData.name);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return serviceJson;
    }
    
    @Override
    public void fromJson(JSONObject serviceJson){
        try{
        	if(serviceJson.has("id") && !serviceJson.isNull("id")) setId(serviceJson.getInt("id"));
        	if(serviceJson.has("name") && !serviceJson.isNull("name")) setName(serviceJson.getString("name"));
        } catch (JSONException e) {
        	e.printStackTrace();
	    }
    }
    
    public String getName(){
    	return serviceData.name;
    }
    
    public void setId(Integer id) {
    	this.serviceData.id = id;
    }
    
    public void setName(String name) {
    	this.serviceData.name = name;
    }
    
    public Service(JSONObject serviceJson){
		// this() must run first, because fromJson writes through serviceData, which is null until
		// the no-argument constructor creates it.
		this();
		fromJson(serviceJson);
	}
    
    public Service(ServiceData serviceData){
    	// No copy is made, so setters on this Service also change the caller's ServiceData.
    	this.serviceData = serviceData;
    }
    
}
