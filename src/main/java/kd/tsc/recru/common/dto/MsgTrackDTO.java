/*
 * Tracking data of an outgoing message. It travels inside MessageContentDO, which is Serializable,
 * so it is Serializable too; the project sets no tracking fields yet.
 */
package kd.tsc.recru.common.dto;

import java.io.Serializable;

public class MsgTrackDTO implements Serializable {
    private static final long serialVersionUID = 1L;
}
