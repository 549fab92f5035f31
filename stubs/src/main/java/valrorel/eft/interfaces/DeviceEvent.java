package valrorel.eft.interfaces;

/**
 * Stand-in for the EFT host's API: an event a core reports to the host, such as SIGNATURE.
 */
public class DeviceEvent {

	private String eventType;

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}
}
