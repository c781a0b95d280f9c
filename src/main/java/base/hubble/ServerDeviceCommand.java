/*
 * Carries one server-side device command, with its optional value and setup parts folded into the
 * command string when it is constructed.
 */
package base.hubble;

public class ServerDeviceCommand {
    private String command;
    private String value;
    private String setup;

    /**
     * The value is appended as "&value=" first, then the setup as "&setup=", each only when
     * non-null, e.g. ("set_time_zone", "+05", null) gives "set_time_zone&value=+05". The setters
     * change only their own field and never rebuild the command.
     */
    public ServerDeviceCommand(String command, String value, String setup) {
        this.value = value;
        this.setup = setup;
        this.command = command;
        if (this.value != null) {
            this.command += PublicDefineGlob.SET_TIME_ZONE_PARAM + value;
        }
        if (this.setup != null){
            this.command += PublicDefineGlob.SET_MASTER_KEY_PARAM_1 + setup;
        }
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getSetup() {
        return setup;
    }

    public void setSetup(String setup) {
        this.setup = setup;
    }
}
