/*
 * Contract for reading all HouseResident records as one list.
 */
package com.quatavan.db.dao;

import com.quatavan.db.entity.HouseResident;

import java.util.List;

public interface HouseResidentDao {
    List<HouseResident> getAll();
}
