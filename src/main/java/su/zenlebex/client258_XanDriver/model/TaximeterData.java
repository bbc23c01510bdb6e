/*
 * Holds a taximeter state snapshot in a TaximeterStateData. The snapshot covers pause, movement
 * and stand-time flags, speed, price, distance, four time counters, two cost strings and a
 * description. The long constructor fills every field at once, and toJson writes them all under
 * keys matching the field names. fromJson reads the same keys back but sets only those present and
 * non-null, so an update JSON can carry a subset and the rest keep their values. The getters and
 * setters give field access to the same data instance.
 */
package su.zenlebex.client258_XanDriver.model;

import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.model.data.TaximeterStateData;
import su.zenlebex.client258_XanDriver.util.ParcelableCreatorFactory;

public class TaximeterData extends Model<TaximeterStateData> {
	
	public static final Parcelable.Creator<TaximeterData> CREATOR = new ParcelableCreatorFactory<TaximeterData>().createCreator(TaximeterData.class);
	
	public TaximeterData(){
		data = new TaximeterStateData();
	}
    
    public TaximeterData(int id, boolean isPaused, boolean isMoving, boolean isStandTimeActive, 
    		float speed, long price, float distance, int standTime, int stopTime, int waitTime, 
    		int allTime, String distanceCost, String standCost, String description){

    	// data is created before the assignments because each following line writes into it. The
    	// cost and description strings are stored as given, including null.
    	data = new TaximeterStateData();
        this.data.id = id;
        this.data.isPaused = isPaused;
        this.data.isMoving = isMoving;
        this.data.isStandTimeActive = isStandTimeActive;
        this.data.speed = speed;
        this.data.price = price;
        this.data.distance = distance;
        this.data.standTime = standTime;
        this.data.stopTime = stopTime;
        this.data.waitTime = waitTime;
        this.data.allTime = allTime;
        this.data.distanceCost = distanceCost;
        this.data.standCost = standCost;
        this.data.description = description;     
    }

    @Override
    public JSONObject toJson() {
        JSONObject taximeterJson = new JSONObject();
        try{
            // Every field is put without a check. A null string removes its key instead of writing
            // a JSON null, so such fields are simply absent from the result.
            taximeterJson.put("id", data.id);
            taximeterJson.put("isPaused", data.isPaused);
            taximeterJson.put("isMoving", data.isMoving);
            taximeterJson.put("isStandTimeActive", data.isStandTimeActive);
            // speed and distance widen from float to double. A NaN or infinite value makes put
            // throw, which is printed and leaves every key after it out of the object.
            taximeterJson.put("speed", data.speed);
            taximeterJson.put("price", data.price);
            taximeterJson.put("distance", data.distance);
            taximeterJson.put("standTime", data.standTime);
            taximeterJson.put("stopTime", data.stopTime);
            taximeterJson.put("waitTime", data.waitTime);
            taximeterJson.put("allTime", data.allTime);
            taximeterJson.put("distanceCost", data.distanceCost);
            taximeterJson.put("standCost", data.standCost);
            taximeterJson.put("description", data.description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The object is returned even after a failure, so callers can receive a partial snapshot
        // with no signal of the error.
        return taximeterJson;
    }

    @Override
    public void fromJson(JSONObject taximeterJson){
        try{
        	// Keys are checked in the same order they are written. A value of the wrong type
        	// throws and stops the remaining checks: earlier fields keep their new values and
        	// later ones their old.
        	if(taximeterJson.has("id") && !taximeterJson.isNull("id"))                             setId(taximeterJson.getInt("id"));
        	if(taximeterJson.has("isPaused") && !taximeterJson.isNull("isPaused"))                 setPaused(taximeterJson.getBoolean("isPaused"));
        	if(taximeterJson.has("isMoving") && !taximeterJson.isNull("isMoving"))                 setMoving(taximeterJson.getBoolean("isMoving"));
        	if(taximeterJson.has("isStandTimeActive")   && !taximeterJson.isNull("isStandTimeActive"))   setStandTimeActive(taximeterJson.getBoolean("isStandTimeActive"));
        	// JSON numbers come back as double and are narrowed to float, so speed and distance
        	// may lose precision; 12.345678901 becomes about 12.345679.
        	if(taximeterJson.has("speed")      && !taximeterJson.isNull("speed"))                  setSpeed((float) taximeterJson.getDouble("speed"));
        	// price is read with getLong to match its long field, so it is not narrowed through
        	// int.
        	if(taximeterJson.has("price")      && !taximeterJson.isNull("price"))                  setPrice(taximeterJson.getLong("price"));
        	if(taximeterJson.has("distance")   && !taximeterJson.isNull("distance"))               setDistance((float) taximeterJson.getDouble("distance"));
        	if(taximeterJson.has("standTime")  && !taximeterJson.isNull("standTime"))              setStandTime(taximeterJson.getInt("standTime"));
        	if(taximeterJson.has("stopTime")   && !taximeterJson.isNull("stopTime"))               setStopTime(taximeterJson.getInt("stopTime"));
        	if(taximeterJson.has("waitTime")   && !taximeterJson.isNull("waitTime"))               setWaitTime(taximeterJson.getInt("waitTime"));
        	if(taximeterJson.has("allTime")    && !taximeterJson.isNull("allTime"))                setAllTime(taximeterJson.getInt("allTime"));
        	if(taximeterJson.has("distanceCost")    && !taximeterJson.isNull("distanceCost"))      setDistanceCost(taximeterJson.getString("distanceCost"));
        	if(taximeterJson.has("standCost")  && !taximeterJson.isNull("standCost"))              setStandCost(taximeterJson.getString("standCost"));
        	if(taximeterJson.has("description") && !taximeterJson.isNull("description"))           setDescription(taximeterJson.getString("description"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    
	public int getAllTime() {
        return data.allTime;
    }
    
    public String getDescription(){
        return data.description;
    }
    
    public float getDistance() {
        return data.distance;
    }
    
    public String getDistanceCost() {
        return data.distanceCost;
    }
    
    public long getPrice() {
        return data.price;
    }
    
    public float getSpeed() {
        return data.speed;
    }
    
    public String getStandCost() {
        return data.standCost;
    }
    
    public int getStandTime() {
        return data.standTime;
    }
    
    public int getStopTime() {
        return data.stopTime;
    }
    
    public int getWaitTime() {
        return data.waitTime;
    }
    
    public boolean isPaused() {
        return data.isPaused;
    }
    
    public boolean isStandTimeActive() {
        return data.isStandTimeActive;
    }
    
    public void setAllTime(int allTime) {
        data.allTime = allTime;
    }
    
    public void setDescription(String description) {
        data.description = description;
    }
    
    public void setDistance(float distance) {
        data.distance = distance;
    }
    
    public void setDistanceCost(String distanceCost) {
        data.distanceCost = distanceCost;
    }
    
    public void setId(Integer id) {
        data.id = id;
    }
    
    public void setMoving(boolean isMoving) {
        data.isMoving = isMoving;
    }
    
    public void setPaused(boolean isPaused) {
        data.isPaused = isPaused;
    }
    
    public void setPrice(long price) {
        data.price = price;
    }
    
    public void setSpeed(float speed) {
        data.speed = speed;
    }
    
    public void setStandCost(String standCost) {
        data.standCost = standCost;
    }
    
    public void setStandTime(int standTime) {
        data.standTime = standTime;
    }
    
    public void setStandTimeActive(boolean isStandTimeActive) {
        data.isStandTimeActive = isStandTimeActive;
    }
    
    public void setStopTime(int stopTime) {
        data.stopTime = stopTime;
    }
    
    public void setWaitTime(int waitTime) {
        data.waitTime = waitTime;
    }
    
}
