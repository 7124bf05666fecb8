// Stand-in for Xiaomi push's com.xiaomi.mipush.sdk.MiPushCommandMessage: the result of a command
// (register, set-alias), as PushMessageReceiver reads it from the delivering intent.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.List;

public class MiPushCommandMessage implements Serializable {

    private final String command;
    private final List<String> commandArguments;
    private final long resultCode;
    private final String reason;

    public MiPushCommandMessage(String command, List<String> commandArguments, long resultCode, String reason) {
        this.command = command;
        this.commandArguments = commandArguments;
        this.resultCode = resultCode;
        this.reason = reason;
    }

    /** One of MiPushClient.COMMAND_*. */
    public String getCommand() {
        return command;
    }

    /** For register: [regId]; for set-alias: [alias]. Never null. */
    public List<String> getCommandArguments() {
        return commandArguments;
    }

    /** 0 = success. */
    public long getResultCode() {
        return resultCode;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "MiPushCommandMessage{command=" + command + ", arguments=" + commandArguments
                + ", resultCode=" + resultCode + ", reason=" + reason + "}";
    }
}
