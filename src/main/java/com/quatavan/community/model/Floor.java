/*
 * Models a floor and room pair for ElevatorService, padding numeric floors 0 to 9 with a leading
 * zero so that text order matches number order for them. JSON string arrays become Floors through
 * ElevatorService.createFloor and are collected in TreeSets, which sort and deduplicate by floor
 * text alone. Equality and hashing combine floor, room and the ElevatorService instance.
 */
package com.quatavan.community.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.quatavan.elevator.ElevatorService;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

public class Floor implements Serializable, Comparable<Floor> {

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    private String floor;
    private String room;

    /**
     * Numeric floors from 0 to 9 get a leading zero ("3" becomes "03", "007" becomes "07") so string
     * order in compareTo matches number order for them. Negative floors and non-numeric text are
     * kept as given.
     */
    public Floor(String floor, String room) {
        try {
            Integer floorInt = Integer.valueOf(floor);
            if (floorInt >= 0 && floorInt < 10) {
                floor = "0" + floorInt.toString();
            }
        } catch (Exception ex) {
        }
        setFloor(floor);
        setRoom(room);
    }

    /**
     * Room defaults to "01" and the floor is still padded, so new Floor("5") gives floor "05" and
     * room "01".
     */
    public Floor(String roomDefaultFloor) {
        this(roomDefaultFloor, "01");
    }

    /**
     * The ElevatorService instance's hash is mixed in first, then floor and room, with a null
     * field counting as 0 to match the null handling in equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + getOuterType().hashCode();
        result = prime * result + ((floor == null) ? 0 : floor.hashCode());
        result = prime * result + ((room == null) ? 0 : room.hashCode());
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
        Floor other = (Floor) obj;
        if (!getOuterType().equals(other.getOuterType())) {
            return false;
        }
        if (floor == null) {
            if (other.floor != null) {
                return false;
            }
        } else if (!floor.equals(other.floor)) {
            return false;
        }
        if (room == null) {
            return other.room == null;
        } else return room.equals(other.room);
    }

    private ElevatorService getOuterType() {
        return ElevatorService.getInstance();
    }

    /**
     * Each element is read with getAsString and passed to ElevatorService.createFloor; the TreeSet
     * keeps only one Floor per floor text, whatever the room.
     */
    public static Set<Floor> createFloorsByJsonArray(JsonArray floorArr) {
        Set<Floor> floorSet = new TreeSet<>();
        for (JsonElement floorEle : floorArr) {
            floorSet.add(ElevatorService.createFloor(floorEle.getAsString()));
        }
        return floorSet;
    }

    @Override
    public int compareTo(Floor o) {
        return this.getFloor().compareTo(o.getFloor());
    }
}
