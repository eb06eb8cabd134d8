/*
 * Models a bandwidth command named "setudpthreshold" whose ceiling, floor, command type and issuer
 * name are kept as strings in the inherited externalProps map, and renders them as comma-separated
 * key=value text.
 */
package com.talveno.mobilize.ddsclient.messagebus;

import com.talveno.mobilize.ddsclient.util.DCLogger;

public class DdsSetUdpThreshold extends DdsBandwidthCommand {

    public DdsSetUdpThreshold() {
        super("setudpthreshold");
        // Only ceiling and floor are registered as property names; commandtype and issuername are
        // stored in externalProps but not added here.
        propertyNames.add("ceiling");
        propertyNames.add("floor");
    }

    public void setCeiling(String ceiling) {
        externalProps.put("ceiling", ceiling);
        DCLogger.debug(this.getClass(), "client called setCeiling to set ceiling to " + ceiling);
    }

    public String getCeiling() {
        return externalProps.get("ceiling");
    }

    public void setFloor(String floor) {
        externalProps.put("floor", floor);
        DCLogger.debug(this.getClass(), "client called setFloor to set floor to " + floor);
    }

    public String getFloor() {
        return externalProps.get("floor");
    }

    public void setCommandType(DdsBandwidthCommandType commandType) {
        // Stores the type's numeric code as text, which getCommandType turns back through
        // DdsBandwidthCommandType.getCommandType.
        externalProps.put("commandtype", String.valueOf(commandType.getCode()));
    }

    public DdsBandwidthCommandType getCommandType() {
        return DdsBandwidthCommandType.getCommandType(externalProps.get("commandtype"));
    }

    public void setIssuerName(String userId) {
        externalProps.put("issuername", userId);
    }

    public String getIssuerName() {
        return externalProps.get("issuername");
    }

    /**
     * Produces text such as "ceiling=500,floor=100,commandtype=<code>,issuername=u1"; an unset
     * ceiling, floor or issuer name shows as "null", since StringBuilder appends null that way.
     */
    protected String toTextProps() {
        StringBuilder desc = new StringBuilder();
        desc.append("ceiling=");
        desc.append(getCeiling());
        desc.append(",floor=");
        desc.append(getFloor());
        desc.append(",commandtype=");
        desc.append(getCommandType().getCode());
        desc.append(",issuername=");
        desc.append(getIssuerName());
        return desc.toString();
    }
}
