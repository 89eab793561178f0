/*
 * Holds one archived chat message as a mutable bean: identifiers, body, sender, state, timestamps,
 * location and attachment details, each with a plain getter and setter. Two constructors fill most
 * fields in one call. The first takes a String server chat id and double timestamps, which it
 * truncates to long. The second takes a numeric chat id, long timestamps, and location accuracy
 * and altitude. Fields that a constructor does not take keep their Java defaults (null, 0, 0.0 or
 * false). needEncryption has no field of its own and derives its answer from the stored algorithm
 * name.
 */
package com.zalteria.sdk.android.internal.im;

import android.text.TextUtils;

/**
 * Class to store the archive messages
 */
public class ZKArchiveMessage {
	
	public boolean isGroupChat() {
		return isGroupChat;
	}

	public void setGroupChat(boolean isGroupChat) {
		this.isGroupChat = isGroupChat;
	}

	public int getStateInt() {
		return stateInt;
	}

	public void setStateInt(int stateInt) {
		this.stateInt = stateInt;
	}

	private String serverChatId;
	private boolean isGroupChat;
	private String archiveID;
	private String body;
	private String customField1;
	private int stateInt;
	private int senderTypeInt;
	private String senderStr;
	private long creationTimestamp;
	private long expiryTimestamp;
	private long validityTimestamp;
	private double latitude;
	private double longitude;
	private String attachmentName;
	private String attachType;
	private boolean incrementUnreadBadge;
	private int validFor;
	private long deliveryTimestamp;
	private String attachThumbnail;
	private String recipients;
	private double accuracy;
	private double altitude;
	private double verticalAccuracy;
	
    private String msgId;

    public ZKArchiveMessage() {
    }

    public String getMsgId() {
		return msgId;
	}

    /**
     * Alias of getMsgId. Both read the same field, so either name sees a value set through
     * setMsgId or through a constructor.
     */
    public String getMessageId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public void setServerChatId(String serverChatId) {
		this.serverChatId = serverChatId;
	}

	public String getServerChatId() {
		return serverChatId;
	}
    
    private String encryptionAlgorithmName;
    
    private String chatType;
    
    private int editedState;

	public int getEditedState() {
		return editedState;
	}

	public void setEditedState(int editedState) {
		this.editedState = editedState;
	}

	public String getChatType() {
		return chatType;
	}

	public void setChatType(String chatType) {
		this.chatType = chatType;
	}

	public String getEncryptionAlgorithmName() {
		return encryptionAlgorithmName;
	}

	public void setEncryptionAlgorithmName(String encryptionAlgorithmName) {
		this.encryptionAlgorithmName = encryptionAlgorithmName;
	}
    
    /**
     * True only when an algorithm name is set and has at least one character. TextUtils.isEmpty
     * treats null and zero length alike, so a fresh instance built with the no-argument
     * constructor reports false.
     */
    public boolean needEncryption(){
    	return !TextUtils.isEmpty(encryptionAlgorithmName);
    }

	public double getVerticalAccuracy() {
		return verticalAccuracy;
	}

	public void setVerticalAccuracy(double verticalAccuracy) {
		this.verticalAccuracy = verticalAccuracy;
	}

    @Override
    public int hashCode() {
    	final int prime = 31;
        int result = 1;
        result = prime * result + msgId.hashCode();
        result = prime * result + serverChatId.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ZKArchiveMessage other = (ZKArchiveMessage) obj;
        if (msgId == other.msgId || chatId == other.chatId) {
            return true;
        }
        return false;
    }

    public long getChatId() {
		return chatId;
	}

	public void setChatId(long chatId) {
		this.chatId = chatId;
	}
	
	/**
	 * Set only by the numeric-chat-id constructor or by setChatId. The String-chat-id constructor
	 * leaves it at 0.
	 */
	private long chatId;

	public String getAttachThumbnail() {
		return attachThumbnail;
	}

	public void setAttachThumbnail(String attachThumbnail) {
		this.attachThumbnail = attachThumbnail;
	}

	public String getRecipients() {
		return recipients;
	}

	public void setRecipients(String recipients) {
		this.recipients = recipients;
	}
	
    public long getDeliveryTimestamp() {
		return deliveryTimestamp;
	}

	public void setDeliveryTimestamp(long deliveryTimestamp) {
		this.deliveryTimestamp = deliveryTimestamp;
	}
	
	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}
	
	private String profileId;
    
    public String getAttachType() {
		return attachType;
	}

	public void setAttachType(String attachType) {
		this.attachType = attachType;
	}

	public long getReadBeginTimestamp() {
		return readBeginTimestamp;
	}

	public void setReadBeginTimestamp(long readBeginTimestamp) {
		this.readBeginTimestamp = readBeginTimestamp;
	}

	/**
	 * Neither constructor sets this, so it stays 0 until setReadBeginTimestamp is called.
	 */
	private long readBeginTimestamp;


	public long getValidityTimestamp() {
		return validityTimestamp;
	}
    
    public void setValidityTimestamp(long validityTimestamp) {
		this.validityTimestamp = validityTimestamp;
	}
	
    public int getValidFor() {
		return validFor;
	}

	public void setValidFor(int validFor) {
		this.validFor = validFor;
	}
      
    public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}
	
	/**
	 * @return the attachmentName
	 */
	public String getAttachmentName() {
		return attachmentName;
	}

	/**
	 * @param attachmentName the attachmentName to set
	 */
	public void setAttachmentName(String attachmentName) {
		this.attachmentName = attachmentName;
	}

    /**
     * @return the archiveID
     */
    public String getArchiveID() {
        return archiveID;
    }

    /**
     * @param archiveID the archiveID to set
     */
    public void setArchiveID(String archiveID) {
        this.archiveID = archiveID;
    }

    /**
     * @return the body
     */
    public String getBody() {
        return body;
    }

    /**
     * @param body the body to set
     */
    public void setBody(String body) {
        this.body = body;
    }

    /**
     * @return the customField1
     */
    public String getCustomField1() {
        return customField1;
    }

    /**
     * @param customField1 the customField1 to set
     */
    public void setCustomField1(String customField1) {
        this.customField1 = customField1;
    }

    /**
     * @return the senderTypeInt
     */
    public int getSenderTypeInt() {
        return senderTypeInt;
    }

    /**
     * @param senderTypeInt the senderTypeInt to set
     */
    public void setSenderTypeInt(int senderTypeInt) {
        this.senderTypeInt = senderTypeInt;
    }

    /**
     * @return the senderStr
     */
    public String getSenderStr() {
        return senderStr;
    }

    /**
     * @param senderStr the senderStr to set
     */
    public void setSenderStr(String senderStr) {
        this.senderStr = senderStr;
    }

    /**
     * @return the creationTimestamp
     */
    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    /**
     * @param creationTimestamp the creationTimestamp to set
     */
    public void setCreationTimestamp(long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    /**
     * @return the expiryTimestamp
     */
    public long getExpiryTimestamp() {
        return expiryTimestamp;
    }

    /**
     * @param expiryTimestamp the expiryTimestamp to set
     */
    public void setExpiryTimestamp(long expiryTimestamp) {
        this.expiryTimestamp = expiryTimestamp;
    }

    /**
     * @return the latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * @param latitude the latitude to set
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * @return the longitude
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * @param longitude the longitude to set
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * @return the incrementUnreadBadge
     */
    public boolean isIncrementUnreadBadge() {
        return incrementUnreadBadge;
    }

    /**
     * @param incrementBadge the incrementUnreadBadge to set
     */
    public void setIncrementUnreadBadge(boolean incrementBadge) {
        this.incrementUnreadBadge = incrementBadge;
    }

    /**
     * Builds a message keyed by the server chat id. Every timestamp arrives as a double and is
     * stored as a long, so any fraction is dropped. chatId, accuracy, altitude and
     * verticalAccuracy keep their defaults.
     */
    public ZKArchiveMessage(final String serverChatId, final boolean isGroupChat, 
    		final String msgId, final String archiveID, final String body, 
            final String customField1, final int stateInt, final int senderTypeInt, 
            final String senderStr, final double creationTimestamp, 
            final double expiryTimestamp, final double validityTimestamp, 
            final double latitude, final double longitude, final String attachmentName, 
            final String attachType, final boolean isUploaded, 
            final boolean incrementUnreadBadge, final int validFor, 
            final double deliveryTimestamp, final String attachThumbnail, String attachmentEncAlgoName, 
            final String recipients, final String chatType, int editedState) {
    	
    	// Creation time stays 0 unless the input is positive, so negative values and NaN (for
    	// which > 0 is false) are both stored as 0. A positive value goes through String.valueOf
    	// and Double.parseDouble, which gives back the same double, and then the cast truncates
    	// it: 1700000000123.9 becomes 1700000000123.
    	long creationTime = 0;
        if (creationTimestamp > 0) {
        	creationTime = (long) Double.parseDouble(String.valueOf(creationTimestamp));
        }
    	
    	// Every setter in this class only stores its argument, so mixing direct field writes with
    	// setter calls here has the same effect. Logic added to a setter would reach only the
    	// fields that are routed through it.
    	this.serverChatId = serverChatId;
    	this.isGroupChat = isGroupChat;
        this.setMsgId(msgId);
        this.archiveID = archiveID;
        this.setBody(body);
        this.setCustomField1(customField1);
        this.stateInt = stateInt;
        this.senderTypeInt = senderTypeInt;
        this.senderStr = senderStr;
        this.setCreationTimestamp(creationTime);
        // Unlike creation time, these casts have no sign check. (long) truncates toward zero, so
        // -2.7 becomes -2 and NaN becomes 0. Values beyond the long range clamp to Long.MIN_VALUE
        // or Long.MAX_VALUE.
        this.setExpiryTimestamp((long)expiryTimestamp);
        this.setValidityTimestamp((long)validityTimestamp);
        this.setLatitude(latitude);
        this.setLongitude(longitude);
        this.setAttachmentName(attachmentName);
        this.attachType = attachType;
        this.incrementUnreadBadge = incrementUnreadBadge;
        this.setValidFor(validFor);
        this.setDeliveryTimestamp((long)deliveryTimestamp);
        this.setAttachThumbnail(attachThumbnail);
        // The attachment algorithm name lands in the field that needEncryption tests, so a null or
        // empty name here makes that method return false.
        this.setEncryptionAlgorithmName(attachmentEncAlgoName);
        this.setRecipients(recipients);
        this.setChatType(chatType);
        this.setEditedState(editedState);
    }

    /**
     * Builds a message keyed by the numeric chat id, with timestamps already in long form, so
     * nothing is converted. serverChatId, chatType and incrementUnreadBadge keep their defaults
     * (null, null, false).
     */
    public ZKArchiveMessage(final long chatId, final boolean isGroupChat, final String msgId, 
    		final String archiveID, final String body, final String customField1,
            final int stateInt, final int senderTypeInt, final String senderStr,
            final long creationTimestamp, final long expiryTimestamp, final long validityTimestamp,
            final double latitude, final double longitude, final String attachmentName, 
            final String attachType, final int validFor, final long deliveryTimestamp, 
            final String attachThumbnail, final String attachmentEncAlgoName, final String recipients,
            double accuracy, double altitude, double verticalAccuracy, int editedState) {
		
    	this.chatId = chatId;
    	this.isGroupChat = isGroupChat;
        this.setMsgId(msgId);
        this.archiveID = archiveID;
        this.setBody(body);
        this.setCustomField1(customField1);
        this.stateInt = stateInt;
        this.senderTypeInt = senderTypeInt;
        this.senderStr = senderStr;
        this.setCreationTimestamp(creationTimestamp);
        this.setExpiryTimestamp(expiryTimestamp);
        this.setValidityTimestamp(validityTimestamp);
        this.setLatitude(latitude);
        this.setLongitude(longitude);
        this.setAttachmentName(attachmentName);
        this.attachType = attachType;
        this.setValidFor(validFor);
        this.setDeliveryTimestamp(deliveryTimestamp);
        this.setAttachThumbnail(attachThumbnail);
        this.setEncryptionAlgorithmName(attachmentEncAlgoName);
        this.setRecipients(recipients);
        // Accuracy, altitude and vertical accuracy are set only by this constructor or by their
        // own setters. The other constructor leaves them at 0.0.
        this.setAccuracy(accuracy);
        this.setAltitude(altitude);
        this.setVerticalAccuracy(verticalAccuracy);
        this.setEditedState(editedState);
	}
}
