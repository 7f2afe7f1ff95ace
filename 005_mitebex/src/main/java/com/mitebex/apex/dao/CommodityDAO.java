/*
 * Saves or updates, loads by id, and deletes Commodity objects.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.component.communication.Commodity;

public interface CommodityDAO {

    void saveOrUpdateCommodity(Commodity commodity);

    Commodity getCommodity(long commodityId);

    void deleteCommodity(Commodity commodity);
}
