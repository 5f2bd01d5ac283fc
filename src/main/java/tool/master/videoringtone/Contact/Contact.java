package tool.master.videoringtone.Contact;

/**
 * A phone number of a contact: the contact's id, display name and the number.
 */
public class Contact {
    private final String id;
    private final String name;
    private final String number;

    public Contact(String id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
