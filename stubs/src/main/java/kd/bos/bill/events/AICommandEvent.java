// Stand-in for the host platform: the event of an AI command sent to a bill's web API plug-in.
package kd.bos.bill.events;

public class AICommandEvent {
}
