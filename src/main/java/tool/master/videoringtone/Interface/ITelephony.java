package tool.master.videoringtone.Interface;

/**
 * The telephony service's hidden interface; the call screens reach its endCall by reflection.
 */
public interface ITelephony {
    boolean endCall();
}
