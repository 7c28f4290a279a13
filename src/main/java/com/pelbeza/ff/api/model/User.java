/*
 * Carries one subscriber's profile, channel, credentials, messaging registration, display settings
 * and list counts, and serves it to list views through FriendFinderListable: nick is the title,
 * personalizedMsg is the detail and imageUrl is the image. Most int fields start at -1 as an unset
 * marker, which toString relies on to leave them out, while the two list counts start at 0.
 * getSsno and getImsi each fall back to the other field when their own is null. setImageUrl
 * replaces a null or empty URL with the image.default_url property read through Resources.
 */
package com.pelbeza.ff.api.model;

import com.pelbeza.ff.api.common.Resources;

import java.io.Serializable;
import java.util.Date;

public class User implements FriendFinderListable, Serializable {
	
	/**
	 * Fixed so that instances serialized before a recompile still deserialize, as long as the
	 * field layout stays compatible.
	 */
	private static final long serialVersionUID = -3119278234068063999L;
	
	/** SERVICE ID **/
	private int serviceId = -1;
	
	/** SUBSCRIBER **/
	private String msisdn;
	/**
	 * Read through getSsno, which returns imsi in its place when this is null; getImsi mirrors
	 * that, so setting only one of the two makes both getters return it.
	 */
	private String ssno;
	private String imsi;
	private String telco;
	
	/** USER CHANNEL **/
	private int channelId = -1;
	
	/** USER TYPE AND CREDENTIALS **/
	private int userType = -1;
	private String username;
	private String pwd;
	
	/** CLOUD-TO-DEVICE MESSAGING FRAMEWORK **/
	private String c2dmRegId;
	private String c2dmSenderId;
	
	/** USER INFORMATION **/
	private String nick;
	private String firstName;
	private String lastName;	
	private String email;
	private String mode;
	private String personalizedMsg;
	private String imageUrl;
	private String imagePath;
	private String contactPicUri;
	
	/** USER NOTIFICATIONS SETTING **/
	private int isShowNotification = -1;
	private int isShowLocation = -1;
	
	/** USER STATISTIC INFORMATION **/
	private int okListCount = 0;
	/**
	 * The list counts start at 0 rather than -1, so toString always prints them, even on an
	 * instance where neither was set.
	 */
	private int blockListCount = 0;
	
	/** OTHER ATTRIBUTES **/
	private int status = -1;
	private Date createTime;
	private Date updateTime;
	
	public int getServiceId() {
		return serviceId;
	}

	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}
	
	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public String getSsno() {
		// Example: with ssno null and imsi "X", this returns "X"; with both null it returns null.
		// toString prints the raw fields, so it still shows no ssno in that case.
		return ssno == null ? this.imsi : ssno;
	}

	public void setSsno(String ssno) {
		this.ssno = ssno;
	}
	
	public String getImsi() {
		return imsi == null ? this.ssno : imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public String getTelco() {
		return telco;
	}

	public void setTelco(String telco) {
		this.telco = telco;
	}

	public int getChannelId() {
		return channelId;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getC2dmRegId() {
		return c2dmRegId;
	}

	public void setC2dmRegId(String c2dmRegId) {
		this.c2dmRegId = c2dmRegId;
	}

	public String getC2dmSenderId() {
		return c2dmSenderId;
	}

	public void setC2dmSenderId(String c2dmSenderId) {
		this.c2dmSenderId = c2dmSenderId;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getPersonalizedMsg() {
		return personalizedMsg;
	}

	public void setPersonalizedMsg(String personalizedMsg) {
		this.personalizedMsg = personalizedMsg;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getContactPicUri() {
		return contactPicUri;
	}

	public void setContactPicUri(String contactPicUri) {
		this.contactPicUri = contactPicUri;
	}

	public int getIsShowNotification() {
		return isShowNotification;
	}

	public void setIsShowNotification(int isShowNotification) {
		this.isShowNotification = isShowNotification;
	}

	public int getIsShowLocation() {
		return isShowLocation;
	}

	public void setIsShowLocation(int isShowLocation) {
		this.isShowLocation = isShowLocation;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getOkListCount() {
		return okListCount;
	}

	public void setOkListCount(int okListCount) {
		this.okListCount = okListCount;
	}

	public int getBlockListCount() {
		return blockListCount;
	}

	public void setBlockListCount(int blockListCount) {
		this.blockListCount = blockListCount;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
	
	public void setImageUrl(String imageUrl) {
		// Only null and the empty string take the default; a blank string such as a single space
		// is stored unchanged.
		if(imageUrl == null || imageUrl.length() <= 0) {
			this.imageUrl = Resources.getPptyUtil().getProperty("image.default_url");

		} else {
			this.imageUrl = imageUrl;
		}
	}
	

	@Override
	public String toString(){
		// serviceId is appended directly, so it appears even at -1 and always comes first, which
		// lets print give every later field a leading comma.
		StringBuffer sb = new StringBuffer();
		sb.append("serviceId=" + this.serviceId);
		print(sb, this.msisdn		, "msisdn");
		print(sb, this.ssno  		, "ssno");
		print(sb, this.imsi  		, "imsi");
		print(sb, this.telco  		, "telco");
		print(sb, this.channelId 	, "channelId");
		print(sb, this.userType  	, "userType");
		print(sb, this.username  	, "username");
		print(sb, this.pwd 			, "pwd");
		print(sb, this.c2dmRegId  	, "c2dmRegId");
		print(sb, this.c2dmSenderId , "c2dmSenderId");
		print(sb, this.nick  		, "nick");
		print(sb, this.firstName 	, "firstName");
		print(sb, this.lastName  	, "lastName");
		print(sb, this.email 		, "email");
		print(sb, this.mode  		, "mode");
		print(sb, this.personalizedMsg  , "personalizedMsg");
		print(sb, this.imageUrl  	, "imageUrl");
		print(sb, this.imagePath  	, "imagePath");
		print(sb, this.contactPicUri  	, "contactPicUri");
		print(sb, this.isShowNotification  , "isShowNotification");
		print(sb, this.isShowLocation  , "isShowLocation");
		print(sb, this.okListCount  , "okListCount");
		print(sb, this.blockListCount , "blockListCount");
		print(sb, this.status  		, "status");
		print(sb, this.createTime  	, "createTime");
		print(sb, this.updateTime , "updateTime");
		
		return sb.toString();
	}
	
	/**
	 * int arguments arrive boxed as Integer and are dropped when equal to -1, so an unset
	 * channelId leaves no trace while channelId 3 adds ", channelId=3". Null objects are dropped
	 * too, and any other value, including a Date, is appended through its toString.
	 */
	private void print(StringBuffer sb, Object obj, String name) {
		if(obj != null) {
			if(obj instanceof Integer) {
				if((Integer)obj != -1) {
					sb.append(", " + name + "=" + obj);
				}
				
			} else {
				sb.append(", " + name + "=" + obj);
			}
		}
	}
	
	/** OVERRIDE **/
	
	@Override
	public String getTitle() {
		// The list title is the nick as stored, which may be null; there is no fallback to the
		// names or the username.
		return this.nick;
	}

	/**
	 * The list detail is the personalized message as stored, and is null when unset.
	 */
	@Override
	public String getDetail() {
		return this.personalizedMsg;
	}

	@Override
	public String getImageUrl() {
		// The default URL is applied only inside setImageUrl, so this returns null on an instance
		// whose setter was never called.
		return this.imageUrl;
	}
	
}
