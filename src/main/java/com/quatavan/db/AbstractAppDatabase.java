/*
 * Contract a database subclass must fulfil: one DAO for houses and one for house residents.
 */
package com.quatavan.db;

import com.quatavan.db.dao.HouseDao;
import com.quatavan.db.dao.HouseResidentDao;

public abstract class AbstractAppDatabase {
    public abstract HouseDao getHouseDao();
    public abstract HouseResidentDao getHouseResidentDao();
}
