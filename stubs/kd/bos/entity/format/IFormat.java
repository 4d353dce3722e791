/** Stand-in for the platform's kd.bos.entity.format.IFormat: makes the formatter of a user's format. */
package kd.bos.entity.format;

import java.text.Format;

public interface IFormat {
    Format getFormat(FormatObject formatObject);
}
