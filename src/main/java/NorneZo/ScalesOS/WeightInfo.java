/*
 * Splits one comma-separated weight report into thirteen string fields and keeps them for the
 * getters. Nothing is parsed to a number, so each getter returns the text exactly as it arrived.
 * updata is the only writer, and it checks the whole report before it assigns anything. So a
 * refused report keeps the previous values, and before the first accepted report every getter and
 * toString give null.
 */
package NorneZo.ScalesOS;

import android.util.Log;

/**
 * Holds one weight report as thirteen string fields, in the order they arrive in the
 * comma-separated text.
 */
public class WeightInfo {
    /**
     * Field order follows the split report: mode is element 0, netWeight element 4, grossWeight
     * element 6 and flag element 12.
     */
    private  String mode;
    private  String status;
    private  String zero;
    private  String unit;
    private  String netWeight;
    private  String tareWeight;
    private  String grossWeight;
    private  String netWei10X;
    private  String tempR_Ad;
    private  String zeroAd;
    private  String originalAD;
    private  String adFilter;
    private  String flag;
    public  WeightInfo(){

    }

    /**
     * Returns false and leaves every field unchanged when the input is null, empty, over 100
     * characters, or has fewer than 13 fields. Fields past the thirteenth are ignored.
     */
    public boolean updata(String weightInfo) {
        try {
            // The report is logged before any check; any exception thrown inside the try is caught
            // below and ends in false.
            Log.d("abc -> ",weightInfo);
            if(weightInfo ==null || weightInfo.isEmpty())
                return false;
            if(weightInfo.length()>100)
                return false;
            // split with no limit drops trailing empty strings, so "1,0,0,0,5,0,5,50,5,0,5,5,"
            // gives 12 elements and is refused below.
            String[] strArray = weightInfo.split(",");
            if(strArray.length<13)
                return false;
            // The thirteen assignments run only after both checks pass, so the fields are never
            // partly updated.
            mode = strArray[0];
            status = strArray[1];
            zero = strArray[2];
            unit = strArray[3];
            netWeight = strArray[4];
            tareWeight = strArray[5];
            grossWeight = strArray[6];
            netWei10X = strArray[7];
            tempR_Ad = strArray[8];
            zeroAd = strArray[9];
            originalAD = strArray[10];
            adFilter = strArray[11];
            flag = strArray[12];
            return true;
        }catch (Exception e){

        }

        return false;
    }

    public String getMode() { return mode; }

    public String getStatus() { return status; }

    public String getZero() { return zero; }

    public String getUnit() { return unit; }

    public String getNetWeight() { return netWeight; }

    public String getTareWeight() { return tareWeight; }

    public String getGrossWeight() { return grossWeight; }

    public String getNetWei10X() { return netWei10X; }

    public String getTempR_Ad() { return tempR_Ad; }

    public String getZeroAd() { return zeroAd; }

    public String getOriginalAD() { return originalAD; }

    public String getAdFilter() { return adFilter; }

    public String getFlag() { return flag; }

    @Override
    public String toString() {
        return "WeightInfo{" +
                "mode='" + mode + '\'' +
                ", status='" + status + '\'' +
                ", zero='" + zero + '\'' +
                ", unit='" + unit + '\'' +
                ", netWeight='" + netWeight + '\'' +
                ", tareWeight='" + tareWeight + '\'' +
                ", grossWeight='" + grossWeight + '\'' +
                ", netWei10X='" + netWei10X + '\'' +
                ", tempR_Ad='" + tempR_Ad + '\'' +
                ", zeroAd='" + zeroAd + '\'' +
                ", originalAD='" + originalAD + '\'' +
                ", adFilter='" + adFilter + '\'' +
                ", flag='" + flag + '\'' +
                '}';
    }
}
