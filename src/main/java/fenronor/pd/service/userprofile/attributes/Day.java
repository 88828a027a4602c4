/*
 * Holds one day's hours and session count; writeObject stores the double and then the int, and
 * readObject must read them back in that order.
 */
package fenronor.pd.service.userprofile.attributes;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Day implements Serializable {
  private static final long serialVersionUID = 1L;
  double hours = 0.0D;
  int sessions = 0;

  private void readObject(ObjectInputStream s) throws IOException {
    this.hours = s.readDouble();
    this.sessions = s.readInt();
  }

  private void writeObject(ObjectOutputStream s) throws IOException {
    s.writeDouble(this.hours);
    s.writeInt(this.sessions);
  }
}
