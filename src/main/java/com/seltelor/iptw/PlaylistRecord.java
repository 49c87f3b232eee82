/*
 * One channel entry of a playlist, built either from stored fields or from an M3U #EXTINF line
 * plus its stream URL. The parsing constructor resets all fields with Empty. decodeEXTINF then
 * takes the name and the tvg-logo, group-title and tvg-shift attributes, the URL is trimmed, and
 * normalizate looks up the base channel id by name in the channel database through the application
 * instance.
 */
package com.seltelor.iptw;

public class PlaylistRecord {
    String mName;
    String mUrl;
    String mUrlIcon;
    String mBaseIDChannel;
    int mTypeStream;
    String mGroupTitle;
    int mParentalControl;
    long mID;
    long mIDGroup;
    long mIDBookmarkFolder;
    int mTvgShift;

    /**
     * Resets to defaults; the bookmark folder is -1, while the id and group id are 0.
     */
    public void Empty() {
        mID = 0;
        mName = "";
        mUrl = "";
        mUrlIcon = "";
        mBaseIDChannel = "";
        mIDBookmarkFolder = -1;
        mGroupTitle = "";
        mIDGroup = 0;
        mTvgShift = 0;
        mParentalControl = 0;
    }

    public PlaylistRecord() {
        Empty();
    }

    /**
     * Name, URL and icon URL are trimmed, so a null for any of them throws; aBaseIDChannel is
     * stored as given.
     */
    public PlaylistRecord(long ID, String nName, String uUrl, String imIconUrl, long idGroup,
           String aBaseIDChannel, long idBookmarkFolder, int typestream, int shift, int parentalcontrol) {
        Empty();
        mID = ID;
        mName = nName.trim();
        mUrl = uUrl.trim();
        mUrlIcon = imIconUrl.trim();
        mIDGroup = idGroup;
        mBaseIDChannel = aBaseIDChannel;
        mIDBookmarkFolder = idBookmarkFolder;
        mTypeStream = typestream;
        mGroupTitle = "";
        mTvgShift = shift;
        mParentalControl = parentalcontrol;
    }

    public void Logged() {
    }



    public PlaylistRecord(String infoline, String url) {
        Empty();
        decodeEXTINF(infoline);
        mUrl = url.trim();
        normalizate();
    }

    /**
     * Only three keys are used, and a pair with an empty key or value is ignored. A logo is kept
     * only if it starts with "http". A tvg-shift of "+2" becomes 2, and an unparsable value
     * becomes 0.
     */
    private void setParams(String command, String value) {
        if (command.length() > 0 && value.length() > 0) {
            if (command.equals("tvg-logo")) {
                value = value.trim();
                if (value.startsWith("http")) mUrlIcon = value;
            } else if (command.equals("group-title")) {
                mGroupTitle = value.trim();
            } else if (command.equals("tvg-shift")) {
                try {
                    mTvgShift = Integer.parseInt(value.trim().replace("+", ""));
                } catch (Exception e) {
                    mTvgShift = 0;
                }
            }
        }
    }

    /**
     * Example: "#EXTINF:-1 tvg-shift="+2" group-title="News",Channel One" gives mName "Channel
     * One", mTvgShift 2 and mGroupTitle "News". The "#EXTINF:-1" token has no '=' and so an empty
     * value, and it is ignored.
     */
    public void decodeEXTINF(String infoline) {
        final char SPACE = ' ';
        final char BOTTOMDASH = '\'';
        final char TOPDASH = '"';
        final char EQUALS = '=';
        boolean flCommand = true;
        boolean flShatrDash = false;

        int lastcommapos = infoline.lastIndexOf(',');
        // Without a comma, mName stays "" and the whole line is read as attributes.
        if (lastcommapos > -1) {
            mName = infoline.substring(lastcommapos + 1).trim();
            infoline = infoline.substring(0, lastcommapos);
        }
        StringBuffer buffCommand = new StringBuffer();
        StringBuffer buffValue = new StringBuffer();
        char ch;
        for (int i = 0; i < infoline.length(); i++) {
            ch = infoline.charAt(i);
            switch (ch) {
                case TOPDASH:
                case BOTTOMDASH:
                    // Either quote character toggles the quoted state. Quotes are never stored,
                    // but spaces between them stay in the value.
                    if (flShatrDash) {
                        flShatrDash = false;
                    } else {
                        flShatrDash = true;
                    }
                    break;
                // '=' switches from collecting the key to collecting the value, and clears any
                // open quote. Within a value it is kept as a character.
                case EQUALS: {
                    if (flCommand) {
                        flShatrDash = false;
                        flCommand = false;
                    } else
                        buffValue.append(ch);
                }
                break;
                // A space outside quotes ends a pair. The pair is applied, both buffers are
                // cleared, and the next characters form a new key.
                case SPACE: {
                    if (flShatrDash) {
                        buffValue.append(ch);
                    } else {
                        setParams(buffCommand.toString().trim(),buffValue.toString().trim());
                        buffCommand.setLength(0);
                        buffValue.setLength(0);
                        flCommand = true;
                    }
                }
                break;
                default:
                    if (flCommand) {
                        buffCommand.append(ch);
                    } else {
                        buffValue.append(ch);
                    }
                    break;
            }
            setParams(buffCommand.toString().trim(),buffValue.toString().trim());
        }
    }

    /**
     * A record counts as usable only when both its name and its URL are non-empty.
     */
    public boolean isCorrect() {
        return !mName.equals("") && !mUrl.equals("");
    }

    public boolean isValid() {
        return !mName.equals("") && !mUrl.equals("");
    }

    /**
     * Accepts only URLs starting with "http:" or "udp:" that do not contain "youtu" anywhere.
     */
    public static boolean isValidForDlna(String aUrl) {
        return (aUrl.startsWith("http:") || (aUrl.startsWith("udp:"))) && !(aUrl.contains("youtu"));
    }

    public boolean isValidForDlna() {
        return isValidForDlna(mUrl);
    }

    /**
     * Needs mName to be set first, because the base channel id is looked up from it.
     */
    public void normalizate() {
        mBaseIDChannel = LazyIPTVApplication.getInstance().GetDBHelperChannels().getBaseIDChannel(mName);
    }
}
