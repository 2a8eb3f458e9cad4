package com.quatavan.offline.Entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Extra text of one house member, keyed by the member's id. HouseMember keeps the member's name
 * here.
 */
@DatabaseTable(tableName = "OfflineDataMemberExtras")
public class HouseMemberExtra extends BaseDaoEnabled implements Serializable {
    @DatabaseField(id = true)
    private long id;
    @DatabaseField
    private String name;

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
