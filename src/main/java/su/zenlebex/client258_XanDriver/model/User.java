/*
 * Holds a user's identity and assignment in a UserData: id, code, name, city, service and queue
 * ids with their names, priority, rating and bonus balance. It converts them to and from JSON
 * under keys named like the fields. The three constructors give an empty user, a user read from a
 * JSON string through the base class's fromJsonString, and a user built from a code with city,
 * service and queue ids. toJson writes only non-null fields besides id. fromJson sets only keys
 * that are present and non-null, so a partial JSON leaves the other fields as they were.
 */
package su.zenlebex.client258_XanDriver.model;

import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.model.data.UserData;
import su.zenlebex.client258_XanDriver.util.ParcelableCreatorFactory;

public class User extends Model<UserData> {
    
	public static final Parcelable.Creator<User> CREATOR = new ParcelableCreatorFactory<User>().createCreator(User.class);
	
    public User() {
        data = new UserData();
    }
    
    public User(String id) {
        data = new UserData();
        // The string is handed to fromJsonString from the base class, not stored as an id.
        fromJsonString(id);
    }
    
    public User(String id, Integer cityId, Integer serviceId, Integer queueId) {
        data = new UserData();
    	// The first argument is stored as the code while id is cleared to null, so toJson then
    	// writes no id key.
    	data.id = null;
    	data.code = id;
        data.cityId = cityId;
        data.serviceId = serviceId;
        data.queueId = queueId;
    }
    
    public Integer getCityId() {
        return data.cityId;
    }

    public String getCode() {
        return data.code;
    }

    public String getName() {
        return data.name;
    }

    public Integer getPriority() {
        return data.priority;
    }

    public Integer getQueueId() {
        return data.queueId;
    }

    public Integer getServiceId() {
        return data.serviceId;
    }

    public void setBonusBalance(Double bonusBalance) {
        this.data.bonusBalance = bonusBalance;
        
    }

    public void setCityId(Integer cityId) {
    	this.data.cityId = cityId;
        
    }

    public void setCityName(String cityName) {
    	this.data.cityName = cityName;
        
    }

    public void setCode(String code) {
    	this.data.code = code;
        
    }

    public void setId(Integer id) {
    	this.data.id = id;
        
    }

    public void setName(String name) {
    	this.data.name = name;
        
    }

    public void setPriority(Integer priority) {
    	this.data.priority = priority;
        
    }

    public void setQueueId(Integer queueId) {
    	this.data.queueId = queueId;
        
    }

    public void setQueueName(String queueName) {
    	this.data.queueName = queueName;
        
    }

    public void setRating(String rating) {
    	this.data.rating = rating;
        
    }

    public void setServiceId(Integer serviceId) {
    	this.data.serviceId = serviceId;
        
    }
    
    public void setServiceName(String serviceName) {
    	this.data.serviceName = serviceName;
        
    }

	@Override
	public JSONObject toJson() {
        JSONObject userJson = new JSONObject();
        try{
            // id is put even when null, which removes the key, so in effect it appears only when
            // set, like the other fields.
            userJson.put("id", data.id);
            if(data.code != null) userJson.put("code", data.code);
            if(data.name != null) userJson.put("name", data.name);
            if(data.cityId != null) userJson.put("cityId", data.cityId);
            if(data.cityName != null) userJson.put("cityName", data.cityName);
            if(data.serviceId != null) userJson.put("serviceId", data.serviceId);
            if(data.serviceName != null) userJson.put("serviceName", data.serviceName);
            if(data.queueId != null) userJson.put("queueId", data.queueId);
            if(data.queueName != null) userJson.put("queueName", data.queueName);
            if(data.priority != null) userJson.put("priority", data.priority);
            if(data.rating != null) userJson.put("rating", data.rating);
            // A NaN or infinite balance makes put throw. Since it is the last key, all the other
            // fields are already in the object when that happens.
            if(data.bonusBalance != null) userJson.put("bonusBalance", data.bonusBalance);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userJson;
    }

    @Override
    public void fromJson(JSONObject userJson){
        try{
            // A value that can't be read as the expected type throws and skips the remaining keys,
            // leaving the earlier ones applied.
            if(userJson.has("id") && !userJson.isNull("id")) setId(userJson.getInt("id"));
            if(userJson.has("code") && !userJson.isNull("code")) setCode(userJson.getString("code"));
            if(userJson.has("name") && !userJson.isNull("name")) setName(userJson.getString("name"));
            if(userJson.has("cityId") && !userJson.isNull("cityId")) setCityId(userJson.getInt("cityId"));
            if(userJson.has("cityName") && !userJson.isNull("cityName")) setCityName(userJson.getString("cityName"));
            if(userJson.has("serviceId") && !userJson.isNull("serviceId")) setServiceId(userJson.getInt("serviceId"));
            if(userJson.has("serviceName") && !userJson.isNull("serviceName")) setServiceName(userJson.getString("serviceName"));
            if(userJson.has("queueId") && !userJson.isNull("queueId")) setQueueId(userJson.getInt("queueId"));
            if(userJson.has("queueName") && !userJson.isNull("queueName")) setQueueName(userJson.getString("queueName"));
            if(userJson.has("priority") && !userJson.isNull("priority")) setPriority(userJson.getInt("priority"));
            if(userJson.has("rating") && !userJson.isNull("rating")) setRating(userJson.getString("rating"));
            // The balance is read as a double and boxed into the Double field, so 150 in JSON
            // becomes 150.0.
            if(userJson.has("bonusBalance") && !userJson.isNull("bonusBalance")) setBonusBalance(userJson.getDouble("bonusBalance"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
	 
}
