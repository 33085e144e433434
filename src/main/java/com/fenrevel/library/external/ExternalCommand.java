/*
 * A request handed to an outside program as JSON: subclasses add their arguments as Jackson
 * properties beside the command name.
 */
package com.fenrevel.library.external;

import com.fasterxml.jackson.annotation.JsonProperty;

public abstract class ExternalCommand {

    @JsonProperty("command")
    private final String command;

    protected ExternalCommand(String command) {
        this.command = command;
    }
}
