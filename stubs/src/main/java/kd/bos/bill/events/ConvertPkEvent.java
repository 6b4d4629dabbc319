// Stand-in for the host platform: the event asking a web API plug-in to convert a primary key.
package kd.bos.bill.events;

public class ConvertPkEvent {
}
