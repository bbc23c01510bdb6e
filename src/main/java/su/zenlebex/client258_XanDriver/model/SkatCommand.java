/*
 * Represents a command with a name, string parameters, a request number and an optional error, all
 * stored in the SkatCommandData held as data. It can be built from a name and a parameter array,
 * from JSON via fromJson, or from a four-element string array. In that array the third element
 * decides whether the fourth is a result parameter or a list of error arguments. Errors are kept
 * as SkatCommandExceptionData, and SkatCommandException serves as a wrapper to parse them from
 * nested JSON and write them back.
 */
package su.zenlebex.client258_XanDriver.model;

import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.model.data.SkatCommandData;
import su.zenlebex.client258_XanDriver.model.data.SkatCommandExceptionData;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.ParcelableCreatorFactory;

public class SkatCommand extends Model<SkatCommandData> {

	public static final Parcelable.Creator<SkatCommand> CREATOR = new ParcelableCreatorFactory<SkatCommand>().createCreator(SkatCommand.class);
    
    public SkatCommand() {
    	data = new SkatCommandData();
    }
    
    public SkatCommand(String name, String[] params){
    	data = new SkatCommandData();
    	setName(name);
    	// Arrays.asList gives a fixed-size list backed by the array, so adding to getParams()
    	// throws and later changes to the array show through. A null array throws
    	// NullPointerException.
    	setParams(Arrays.asList(params));
    	setRequestNumber(null);
    	setException(null);
    }
    
	/**
	 * Needs at least four elements: request number, name, error class and payload. Fewer throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public SkatCommand(String[] commandAsStringArray) {
		data = new SkatCommandData();
		setRequestNumber(commandAsStringArray[0]);
        setName(commandAsStringArray[1]);
        // With an empty error class the payload is one parameter: {"7","ping","","ok"} gives
        // params ["ok"] and no exception. Otherwise the payload is a JSON array of error
        // arguments: {"7","ping","Err","[\"a\",\"b\"]"} gives null params and errorClass Err with
        // args a, b.
        if(CommonUtils.isEmpty(commandAsStringArray[2])){
        	// The single-element list is copied into an ArrayList so it can grow, unlike the
        	// fixed-size list from Arrays.asList.
        	setParams(new ArrayList<String>(Arrays.asList(commandAsStringArray[3])));
        	setException(null);
        }else{
        	setParams(null);
        	try{
	    		JSONArray errorArgsArray = new JSONArray(commandAsStringArray[3]);
                List<String> errorArgsList = new ArrayList<String>();
                for (int i = 0; i < errorArgsArray.length(); i++) {
                    errorArgsList.add(errorArgsArray.getString(i));
                }
	    		setException(new SkatCommandException(commandAsStringArray[2], errorArgsList).data);
	    	} catch (JSONException e) {
	            e.printStackTrace();
	        }
        }
	}

	@Override
	public JSONObject toJson() {
        JSONObject commandJson = new JSONObject();
        
        try{
            commandJson.put("name", data.name);
            if(data.params != null) commandJson.put("params", new JSONArray(data.params));
            if(data.requestNumber != null) commandJson.put("requestNumber", data.requestNumber);
            // The error is written as a nested object through a temporary SkatCommandException
            // that wraps the same data.
            if(data.exception != null) commandJson.put("exception", new SkatCommandException(data.exception).toJson());
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return commandJson;
    }

    @Override
    public void fromJson(JSONObject commandJson) {
        try {
            if(commandJson.has("name") && !commandJson.isNull("name"))                 setName(commandJson.getString("name"));
            if(commandJson.has("params") && !commandJson.isNull("params")){
                List<String> params = new ArrayList<String>();
                JSONArray paramsJson = commandJson.getJSONArray("params");
                for (int i = 0; i < paramsJson.length(); i++) {
                    params.add(paramsJson.getString(i));
                }
                setParams(params);
            }
            if(commandJson.has("requestNumber") && !commandJson.isNull("requestNumber"))      setRequestNumber(commandJson.getString("requestNumber"));
            if(commandJson.has("exception") && !commandJson.isNull("exception"))     setException(new SkatCommandException(commandJson.getJSONObject("exception")).data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public SkatCommandExceptionData getException() {
        return data.exception;
    }

    public List<String> getParams() {
        return data.params;
    }

    public String getRequestNumber() {
        return data.requestNumber;
    }

    public boolean hasName(String name) {
        // The name must be set first; a null name throws NullPointerException instead of returning
        // false.
        return data.name.equals(name);
    }

    public void setException(SkatCommandExceptionData exception) {
    	data.exception = exception;
    }

    public void setName(String name) {
    	data.name = name;
    }

    public void setParams(List<String> params) {
    	data.params = params;
    }

    public void setRequestNumber(String requestNumber) {
    	data.requestNumber = requestNumber;
    }

}
