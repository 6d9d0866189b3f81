package frame;

/**
 * The actions a detection can ask the user to perform.
 */
public enum ActionType {
    BLINK,
    OPEN_MOUTH,
    SHAKE_HEAD,
    NOD_HEAD
}
