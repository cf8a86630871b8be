package com.landeto.mobile.android.marketing;

import com.landeto.mobile.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Encapsulates logging of activity for targeted marketing with fastballs; 
 * fastball activity is logged locally and passed along to the CSA service
 * w/o local storage
 */
public class FastballLog {
    
    /**
     * toString yields "Impression"/"Click" rather than the constant name.
     */
    public static enum EventType {IMPRESSION("Impression"), CLICK("Click");
        private String out; 
        private EventType(String out) {
            this.out = out;
        }
        @Override
        public String toString() {
            return out;
        }
    };
    
    /** Format of the event date/time sent to the service */
    static SimpleDateFormat eventDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    
    private List<EventInfo> events = new ArrayList<EventInfo>();
    
    /**
     * Each new log gets its own random UUID at construction.
     */
    public String sessionUID = genSession();
    
    public void addEvent(EventInfo ei) {
        events.add(ei);
    }
    
    /** TODO: confirm MST clock is acceptable */
    public class EventInfo {
        public int offerID;                       // fastball offer ID 
        public EventType type;
        /**
         * Starts at 1; nothing here changes it.
         */
        public int pageSequence = 1;
        /**
         * Captured when the event object is created, not when it is added or sent.
         */
        Date date = Utils.timestampMST();         // we use the MST clock
        public String getDateString() {
            return eventDateFormat.format(date);
        }
        @Override
        public String toString() {
            return "Fastball EventInfo: (" + getDateString() + ") " + type + " offerID: " + offerID;  
        }
    }

    /** @return List of logged EventInfo's */
    public List<EventInfo> getEvents() {
        return events;
    }

    /**
     * Forget about any previous events and start a new trail of relevant Fastball history
     */
    private void newSession() {
        sessionUID = genSession();
        events.clear();
    }
    
    /**
     * Each session represents a "trail" of "fastball events" and is likely a
     * sequence of clicks that represent the following of the "fastball trail"
     */
    private String genSession() {
        return UUID.randomUUID().toString();
    }

    /**
     * @return # of entries in log
     */
    public int getCount() {
        return events != null ? events.size() : 0;
    }
    
    /**
     * Remove all logged events
     */
    public void clear() {
        // Unlike newSession, keeps the current sessionUID.
        events.clear();
    }
}
