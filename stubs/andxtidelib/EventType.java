// Stand-in for the maker's private tide library andxtidelib (an XTide port with native code; not published).
// How an event is shown: DANGER low water, SAFE high water, NORMAL current events, DETAIL the rest.
package andxtidelib;

public enum EventType
{
    EVENT_TYPE_DETAIL, EVENT_TYPE_NORMAL, EVENT_TYPE_DANGER, EVENT_TYPE_SAFE
}
