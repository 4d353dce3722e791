/** Stand-in for the platform's kd.bos.entity.property.PictureProp: a picture field. */
package kd.bos.entity.property;

import stub.PlainProp;

public class PictureProp extends PlainProp {
    public PictureProp(String name) {
        super(name);
    }
}
