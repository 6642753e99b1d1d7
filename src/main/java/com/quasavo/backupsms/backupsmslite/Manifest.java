/*
 * Holds the name of this package's C2D_MESSAGE custom permission as a string constant.
 */
package com.quasavo.backupsms.backupsmslite;

public final class Manifest {
	
    public static final class permission {
        public static final String C2D_MESSAGE="com.quasavo.backupsms.backupsmslite.permission.C2D_MESSAGE";        
    }
}
