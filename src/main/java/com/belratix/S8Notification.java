/*
 * A serializable record of one notification; the fixed serialVersionUID keeps stored backlogs
 * readable after compatible changes to the class.
 */
package com.belratix;

import java.io.Serializable;

/**
 * One entry of the notification backlog that S8SharedPrefs stores through ObjectSerializer.
 */
public class S8Notification implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title;
    public String message;
    public int category;
}
