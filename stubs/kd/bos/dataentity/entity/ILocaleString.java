/* Stand-in for the host platform's localized text. */
package kd.bos.dataentity.entity;

import java.io.Serializable;

public interface ILocaleString extends Serializable {
}
