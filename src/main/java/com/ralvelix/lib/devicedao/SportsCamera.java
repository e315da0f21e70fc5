/*
 * Holds one camera's MAC address, SSID and password; two instances count as equal when their MAC
 * addresses match, whatever their SSID or password.
 */
package com.ralvelix.lib.devicedao;

public class SportsCamera {

    private String macAdress;
    private String ssid;
    private String password;
    
    public SportsCamera(){}
    
    public SportsCamera(String macAdress) {
        this.macAdress = macAdress;
    }
    

    public SportsCamera(String macAdress, String ssid, String password) {
        this.macAdress = macAdress;
        this.ssid = ssid;
        this.password = password;
    }


    @Override
    public boolean equals(Object obj) {
    	if (this == obj)
    		return true;
    	if (null == obj || getClass() != obj.getClass())
    		return false;
    	SportsCamera sportsCamera = (SportsCamera) obj;
    	
    	boolean isEquals = false;
    	// Requires macAdress on this instance to be non-null, which the no-argument constructor
    	// does not provide.
    	isEquals = macAdress.equals(sportsCamera.macAdress);
    	return isEquals;
    }
    public String getMacAdress() {
        return macAdress;
    }

    public String getPassword() {
        return password;
    }

    public String getSsid() {
        return ssid;
    }

    @Override
    public int hashCode() {
        // A constant hash stays consistent with equals, because equal cameras share a MAC address;
        // every instance hashes alike.
        return 31;
    }

    public void setMacAdress(String macAdress) {
        this.macAdress = macAdress;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

}
