/* Stand-in for the platform (not part of the permission module): the clock handed to filter builders. */
package kd.bos.service;

import java.util.Date;

public class TimeService {
    public Date getCurrentSystemTime() {
        return new Date();
    }
}
