/*
 * Describes a command error as an error class plus a list of string arguments kept in a
 * SkatCommandExceptionData, and converts it to and from a JSON object with the keys errorClass and
 * errorArgs. SkatCommand uses the data constructor to write an error, and the JSON and
 * class-plus-arguments constructors to read one, keeping only the resulting data.
 */
package su.zenlebex.client258_XanDriver.model;

import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.model.data.SkatCommandExceptionData;
import su.zenlebex.client258_XanDriver.util.ParcelableCreatorFactory;

public class SkatCommandException extends Model<SkatCommandExceptionData>{
    
	public static final Parcelable.Creator<SkatCommandException> CREATOR = new ParcelableCreatorFactory<SkatCommandException>().createCreator(SkatCommandException.class);
    
    public SkatCommandException() {
    	data = new SkatCommandExceptionData();
    }
    
    public SkatCommandException(SkatCommandExceptionData data){
    	// The given data object is kept, not copied, so the setters here change the caller's
    	// instance.
    	this.data = data;
    }
    
    public SkatCommandException(JSONObject exceptionJson){
    	data = new SkatCommandExceptionData();
    	// data must exist before fromJson runs, since every setter writes into it.
    	fromJson(exceptionJson);
    }
    
    public SkatCommandException(String errorClass, List<String> errorArgs){
    	
    	data = new SkatCommandExceptionData();
    	setErrorClass(errorClass);
    	setErrorArgs(errorArgs);
    	
    }

	@Override
	public JSONObject toJson() {
        JSONObject exceptionJson = new JSONObject();
        
        try{
            exceptionJson.put("errorClass", data.errorClass);
            // A null argument list leaves the errorArgs key out rather than writing a JSON null.
            if(data.errorArgs != null) exceptionJson.put("errorArgs", new JSONArray(data.errorArgs));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return exceptionJson;
    }

    @Override
    public void fromJson(JSONObject exceptionJson) {
        try {
            if(exceptionJson.has("errorClass") && !exceptionJson.isNull("errorClass")) setErrorClass(exceptionJson.getString("errorClass"));
            // When errorArgs is absent or null, the existing list is kept rather than cleared.
            if(exceptionJson.has("errorArgs") && !exceptionJson.isNull("errorArgs")){
            	
            	List<String> errorArgs = new ArrayList<String>();
            	
            	JSONArray errorArgsJson = exceptionJson.getJSONArray("errorArgs");
                // Each element is read with getString, so the list keeps the array's order and
                // length.
                for (int i = 0; i < errorArgsJson.length(); i++) {
                	errorArgs.add(errorArgsJson.getString(i));
                }
                
                setErrorArgs(errorArgs);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setErrorArgs(List<String> errorArgs) {
    	data.errorArgs = errorArgs;
    }

    public void setErrorClass(String errorClass) {
    	data.errorClass = errorClass;
    }
    
}
