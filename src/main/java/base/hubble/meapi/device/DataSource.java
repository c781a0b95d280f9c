/*
 * Splits a recording file name of fixed layout into its parts by character position. The
 * constructor only stores the name. ParseData must run before getMac, getDateTime, getSplitIndex
 * or getEventType return anything other than null or 0.
 */
package base.hubble.meapi.device;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public  class DataSource {

    /**
     * @return the mac
     */
    public String getMac() {
        return mac;
    }

    /**
     * @return the dateTime
     */
    public Date getDateTime() {
        return dateTime;
    }

    /**
     * @return the splitIndex
     */
    public int getSplitIndex() {
        return splitIndex;
    }

    /**
     * @return the startOffset
     */
    public int getStartOffset() {
        return startOffset;
    }

    /**
     * @return the duration
     */
    public int getDuration() {
        return duration;
    }

    /**
     * @return the filePath
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    private String mac;

    private int eventType;

    private Date dateTime;

    private int splitIndex;

    private int startOffset;

    private int duration;

    private String filePath;

    private String label;

    public DataSource(String f) {
        this.filePath = f;
    }

    /**
     * Reads by position only, and the separator characters at 12, 15 and 33 are never checked. A
     * name shorter than 39 characters throws StringIndexOutOfBoundsException, and a type or split
     * that is not numeric throws NumberFormatException rather than ParseException.
     */
    public void ParseData() throws ParseException {
        // file name layout: <mac:12>_<type:2>_<yyyyMMddHHmmssSSS>_<split:5>...
        this.mac = this.filePath.substring(0,12);
        String type = this.filePath.substring(13,15);
        eventType = Integer.parseInt(type);
        // Characters 16 to 32 are exactly the 17 characters that match the pattern
        // yyyyMMddHHmmssSSS, and they are parsed in the default time zone.
        String dateTimeStr = this.filePath.substring(16,33);

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        this.dateTime = df.parse(dateTimeStr);

        // Characters 34 to 38, so "00012" gives split index 12.
        String splitIndex = this.filePath.substring(34,39);
        this.splitIndex = Integer.parseInt(splitIndex);
    }

    public int getEventType()
    {
        return eventType;
    }
}
