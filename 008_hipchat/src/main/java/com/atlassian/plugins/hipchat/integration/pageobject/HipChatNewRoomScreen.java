/*
 * Drives the create-room form through elements located by id. createRoom opens the form, types the
 * room name into both the name and topic fields, and submits.
 */
package com.atlassian.plugins.hipchat.integration.pageobject;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.FindBy;

public class HipChatNewRoomScreen {

    @FindBy(id = "new_chat_room_name")
    private WebElement chatRoomName;

    @FindBy(id = "new_chat_topic")
    private WebElement chatRoomTopic;

    @FindBy(id = "createRoom")
    private WebElement createRoomButton;

    @FindBy(id = "submitRoom")
    private WebElement submitRoomButton;

    public void createRoom(String roomName) {
        createRoomButton.click();
        chatRoomName.sendKeys(roomName);
        // The topic is set to the room name as well, so one argument fills both fields.
        chatRoomTopic.sendKeys(roomName);
        submitRoomButton.click();
    }

}
