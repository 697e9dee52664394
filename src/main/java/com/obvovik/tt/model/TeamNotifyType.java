/*
 * Numeric notification codes spaced by tens and grouped by hundreds. getValue supplies the number;
 * for example, the chat adapter stores RPOPENED (310) in a sender's dealFlag once a red packet is
 * opened.
 */
package com.obvovik.tt.model;

/** 
 *
 * Team Notification type
 *
 */
public enum TeamNotifyType
{
	COMMON(0),
	
	NEW_TEAM_CREATED(10),
	INVITE_SOMEONE(20),
	REMOVE_SOMEONE(30),
	TRANSFER_ADMIN(40),
	TEAM_DISSOLVED(50),
	
	TEAM_NOTIFY_SEPERATE(99),
	
	JOIN_AGREE(100), //manage join team
	JOIN_REJECT(110),
	JOIN_IGNORE(120),
	
	ASK_FOR_JOIN(200), //Someone wanna join
	USER_QUIT(210),
	
	RECEIVE_RP(300), 
	RPOPENED(310),
	RPUNOPENED(320);

    private int value;

    TeamNotifyType(final int value) {
        this.value = value;
    }

    public String toString() {
        return String.valueOf(value);
    }
    
    public int getValue() {
    		return value;
    }	    
}
