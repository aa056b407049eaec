// Stand-in for the maker's private tide library andxtidelib (an XTide port with native code; not published).
// One event of a prediction window, named as XTide does, e.g. "1.23 m, High tide" or "Slack, Flood begins".
package andxtidelib;

import java.util.Date;

public class Event
{
    private final String name;
    private final Date date;
    private final EventType type;

    public Event(String name, Date date, EventType type)
    {
        this.name = name;
        this.date = date;
        this.type = type;
    }

    public String getName() { return name; }

    public Date getDate() { return date; }

    public EventType getType() { return type; }
}
