/*
 * Declares the contract for a user-defined data entry, covering its id, name, description, color,
 * entity type, start date, attached external file and links to other entries, with flags offered
 * both as ints and as booleans.
 */
package com.ixvimex.data;

import java.sql.Timestamp;

public interface GCUserData {
    void addBelongTo(long belongToId);

    void addListOfItem(long id);

    int getColor();

    String getDescription();

    int getEntityType();

    ExternalUserDataFile getExternalFile();

    long getId();

    int getIsDisabled();

    int getIsShow();

    int getIsUser();

    String getName();

    Timestamp getStartDate();

    boolean isDisabled();

    boolean isVisible();

    void setColor(int color);

    void setDescription(String description);

    void setExternalFile(ExternalUserDataFile externalUserDataFile);

    void setId(long id);

    void setIsDisabled(int disabled);

    /**
     * Boolean overload of the int setter above, so callers can use either form of the disabled
     * flag.
     */
    void setIsDisabled(boolean disabled);

    void setIsShow(int isShow);

    void setIsUser(int isUser);

    void setIsVisible(boolean visible);

    void setName(String name);

    void setStartDate(Timestamp timestamp);
}
