/*
 * Holds the twelve comma-separated text fields of one report string and carries them between
 * Android components as a Parcelable. updata splits the string and assigns each field by its
 * position. The Parcel constructor reads the fields back in the same order that writeToParcel
 * writes them, so the two must be changed together. The getters return the raw strings with no
 * conversion, and fields stay null until a parse succeeds.
 */
package NorneZo.ScalesOS;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class ADInfo implements Parcelable {
    private  String nMode;
    private  String Flag;
    private  String nUint;
    private  String ndot;
    private  String sNetWeight;
    private  String sTareWeight;
    private  String sGrossWeight;
    private  String TempR_Ad;
    private  String NetWei10X;
    private  String ZeroAD;
    private  String AdFilter;
    private  String OriginalAD;
    public  ADInfo(){

    }
    /**
     * The result of updata is ignored here, so input that is too long, too short or malformed
     * leaves every field null.
     */
    public ADInfo(String adInfo){
        updata(adInfo);
    }

    /**
     * Returns true only when the fields were replaced. All checks run before any field is
     * assigned, so a rejected string keeps the previous values. Any exception also gives false.
     */
    public boolean updata(String AdInfo) {
        try {
            Log.d("abc -> ",AdInfo);
            if(AdInfo ==null || AdInfo.isEmpty())
                return false;
            // Strings longer than 100 characters are rejected before splitting.
            if(AdInfo.length()>100)
                return false;
            // String.split drops trailing empty strings. For example, "1,2,3,4,5,6,7,8,9,10,11,"
            // yields 11 parts and is rejected, even though it has twelve separators' worth of
            // positions.
            String[] strArray = AdInfo.split(",");
            // At least twelve parts are required. Parts after the twelfth are ignored.
            if(strArray.length<12)
                return false;
            nMode = strArray[0];
            Flag = strArray[1];
            nUint = strArray[2];
            ndot = strArray[3];
            sNetWeight = strArray[4];
            sTareWeight = strArray[5];
            sGrossWeight = strArray[6];
            TempR_Ad = strArray[7];
            NetWei10X = strArray[8];
            ZeroAD = strArray[9];
            AdFilter = strArray[10];
            OriginalAD = strArray[11];
            return true;
        }catch (Exception e){

        }

        return false;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering either side
     * would shift every value into the wrong field.
     */
    protected ADInfo(Parcel in) {
        nMode = in.readString();
        Flag = in.readString();
        nUint = in.readString();
        ndot = in.readString();
        sNetWeight = in.readString();
        sTareWeight = in.readString();
        sGrossWeight = in.readString();
        TempR_Ad = in.readString();
        NetWei10X = in.readString();
        ZeroAD = in.readString();
        AdFilter = in.readString();
        OriginalAD = in.readString();
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances, including arrays, from a
     * Parcel.
     */
    public static final Creator<ADInfo> CREATOR = new Creator<ADInfo>() {
        @Override
        public ADInfo createFromParcel(Parcel in) {
            return new ADInfo(in);
        }

        @Override
        public ADInfo[] newArray(int size) {
            return new ADInfo[size];
        }
    };

    public String getFlag() {
        return Flag;
    }

    public String getnUint() {
        return nUint;
    }

    public String getndot() {
        return ndot;
    }

    public String getsNetWeight() {
        return sNetWeight;
    }

    public String getsTareWeight() {
        return sTareWeight;
    }

    public String getOriginalAD() {
        return OriginalAD;
    }

    public String getAdFilter() {
        return AdFilter;
    }

    public String getNetWei10X() {
        return NetWei10X;
    }

    public String getnMode() {
        return nMode;
    }

    public String getsGrossWeight() {
        return sGrossWeight;
    }

    public String getTempR_Ad() {
        return TempR_Ad;
    }

    public String getZeroAD() {
        return ZeroAD;
    }

    @Override
    public String toString() {
        return "AdInfo{" +
                "nMode='" + nMode + '\'' +
                ", Flag='" + Flag + '\'' +
                ", nUint='" + nUint + '\'' +
                ", ndot='" + ndot + '\'' +
                ", sNetWeight='" + sNetWeight + '\'' +
                ", sTareWeight='" + sTareWeight + '\'' +
                ", sGrossWeight='" + sGrossWeight + '\'' +
                ", TempR_Ad='" + TempR_Ad + '\'' +
                ", NetWei10X='" + NetWei10X + '\'' +
                ", ZeroAD='" + ZeroAD + '\'' +
                ", AdFilter='" + AdFilter + '\'' +
                ", OriginalAD='" + OriginalAD + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nMode);
        dest.writeString(Flag);
        dest.writeString(nUint);
        dest.writeString(ndot);
        dest.writeString(sNetWeight);
        dest.writeString(sTareWeight);
        dest.writeString(sGrossWeight);
        dest.writeString(TempR_Ad);
        dest.writeString(NetWei10X);
        dest.writeString(ZeroAD);
        dest.writeString(AdFilter);
        dest.writeString(OriginalAD);
    }
}
