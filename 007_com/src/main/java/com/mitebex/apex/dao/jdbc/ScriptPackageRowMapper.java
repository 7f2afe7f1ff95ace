/*
 * Maps one result row to a new ScriptPackageImpl by column position, so any query using this
 * mapper must select id, name, type name and description as columns 1 to 4, in that order.
 */
package com.mitebex.apex.dao.jdbc;

import com.mitebex.apex.model.scripts.ScriptPackage;
import com.mitebex.apex.model.scripts.ScriptPackageType;
import com.mitebex.apex.model.scripts.invoqscript.ScriptPackageImpl;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * A {@link org.springframework.jdbc.core.RowMapper} implementation that maps a result row to a new {@link com.mitebex.apex.model.scripts.ScriptPackage} object.
 */
class ScriptPackageRowMapper implements RowMapper {
    final ScriptPackageAdminDAOImpl dao;
    
    ScriptPackageRowMapper(ScriptPackageAdminDAOImpl dao)
    {
        this.dao = dao;
    }

    public Object mapRow(ResultSet rs, int num) throws SQLException
    {
        ScriptPackage obj = new ScriptPackageImpl();
        
            
            obj.setId(rs.getLong(1));
            obj.setName(rs.getString(2));
            // Enum valueOf needs the exact constant name. Any other text throws
            // IllegalArgumentException and SQL NULL throws NullPointerException, which aborts the
            // whole query.
            obj.setType(ScriptPackageType.valueOf(rs.getString(3)));
            obj.setDescription(rs.getString(4));
    
        return obj;
    }

}
