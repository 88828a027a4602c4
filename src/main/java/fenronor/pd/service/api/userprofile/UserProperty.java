/*
 * Holds a named user property with a confidence value and two lists, types and providers, and
 * carries it across both Android Parcel and Java serialization. Each path writes name, confidence,
 * types and providers in one order, and its reader must read them back in that same order.
 * updateTypes and updateProviders merge incoming lists by case-insensitive name, keeping the entry
 * with the higher confidence.
 */
package fenronor.pd.service.api.userprofile;

import fenronor.mobility.internal.UserPropertyCloner;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class UserProperty implements Parcelable, Serializable{
	private static final long serialVersionUID = 1L;
	
	private String mName;
	private float mConfidence;
	private ArrayList<PropertyType> mPropertyTypes = new ArrayList<PropertyType>();
	private ArrayList<PropertyProvider> mPropertyProviders = new ArrayList<PropertyProvider>();
	
	public UserProperty(Parcel in) {
		this.mName = in.readString();
		this.mConfidence = in.readFloat();
		// createTypedArrayList builds new lists, which replace the empty lists set by the field
		// initialisers.
		this.mPropertyTypes = in.createTypedArrayList(PropertyType.CREATOR);
		this.mPropertyProviders = in.createTypedArrayList(PropertyProvider.CREATOR);
	}
	
	//===================//
	// Parcelable impl.
	//===================//
	public static final Parcelable.Creator<UserProperty> CREATOR
    	= new Parcelable.Creator<UserProperty>() {
		public UserProperty createFromParcel(Parcel in) {
			return new UserProperty(in);
		}
		
		public UserProperty[] newArray(int size) {
			return new UserProperty[size];
		}
    };

   @Override
    public int describeContents() {
    	// Returns 0 because no file descriptors are written into the parcel.
    	return 0;
    }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mName);
		out.writeFloat(mConfidence);
		out.writeTypedList(mPropertyTypes);
		out.writeTypedList(mPropertyProviders);
	}
	//===================//
	
	public UserProperty(String propertyName,
			float propertyConfidence,
			ArrayList<PropertyType> propertyTypes,
			ArrayList<PropertyProvider> providers) {
		super();
		this.mName = propertyName;
		this.mConfidence = propertyConfidence;
		// The lists are stored as given, so later changes by the caller show up here, and the
		// update methods change the caller's lists.
		this.mPropertyTypes = propertyTypes;
		this.mPropertyProviders = providers;
	}
	
	// Custom serialization using ObjectOutputStream
    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
    	out.writeObject(mName);
    	out.writeFloat(mConfidence);
    	out.writeObject(mPropertyTypes);
    	out.writeObject(mPropertyProviders);
    }
    
    // Custom deserialization using ObjectInputStream
    @SuppressWarnings("unchecked")
	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
    	mName = (String) in.readObject();
    	mConfidence = in.readFloat();
    	mPropertyTypes = (ArrayList<PropertyType>) in.readObject();
    	mPropertyProviders = (ArrayList<PropertyProvider>) in.readObject();
    }
    
    // Deep copy/clone.
    public UserProperty deepCopy() {
    	return (UserProperty) UserPropertyCloner.deepCopy(this);
    }
	
	/**
	 * Each new provider replaces the first current provider whose name matches, ignoring case, but
	 * only when its confidence is strictly higher. A new provider with no matching name, or with
	 * equal or lower confidence, is not added. The replacement goes to the end of the list.
	 * Example: current [gps 0.4], new [gps 0.7, wifi 0.9] gives [gps 0.7].
	 */
	public void updateProviders(ArrayList<PropertyProvider> newProviders)
    {
    	if (newProviders != null){
			for(PropertyProvider newProvider : newProviders)
			{
				for(PropertyProvider currentProvider : this.mPropertyProviders)
				{
					if (currentProvider.getName().equalsIgnoreCase(newProvider.getName()))
					{
						if (currentProvider.getConfidence() < newProvider.getConfidence())
						{
							// The break right after the remove and add stops the inner loop before
							// the changed list is iterated again.
							this.mPropertyProviders.remove(currentProvider);
							this.mPropertyProviders.add(newProvider);
							break;
						}
					}
				}
			}
    	}
    }
    
    /**
     * Follows the same merge rule as updateProviders, applied to property types.
     */
    public void updateTypes(ArrayList<PropertyType> newTypes)
    {
    	if (newTypes != null){
			for(PropertyType newType : newTypes)
			{
				for(PropertyType currentType : this.mPropertyTypes)
				{
					if (currentType.getName().equalsIgnoreCase(newType.getName()))
					{
						if (currentType.getConfidence() < newType.getConfidence())
						{
							this.mPropertyTypes.remove(currentType);
							this.mPropertyTypes.add(newType);
							break;
						}
					}
				}
			}
    	}
    }
    
    public String getName() {
		return mName;
	}

	public float getConfidence() {
		return mConfidence;
	}

	public ArrayList<PropertyType> getPropertyTypes() {
		// Returns the live list, not a copy.
		return mPropertyTypes;
	}

	public ArrayList<PropertyProvider> getPropertyProviders() {
		return mPropertyProviders;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		builder.append("[Name: ").append(mName).append(";").append("Confidence: ").append(mConfidence).append(";");
		// Providers are left out of the text.
		for (PropertyType type : mPropertyTypes){
			builder.append("Type: ").append(type.getName()).append(";").append("Confidence: ").append(type.getConfidence()).append(";");
		}
		builder.append("]");
		
		return builder.toString();
	}
}
