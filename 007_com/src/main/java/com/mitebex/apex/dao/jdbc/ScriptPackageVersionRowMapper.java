/*
 * Builds a new ScriptPackageVersionImpl from each row by column position: 1 id, 2 version, 3
 * status name, 4 notes, 5 revision. The owning package and scripts are left unset.
 */
package com.mitebex.apex.dao.jdbc;

import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;
import com.mitebex.apex.model.scripts.invoqscript.ScriptPackageVersionImpl;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.jdbc.support.lob.LobHandler;

/**
 * A {@link org.springframework.jdbc.core.RowMapper} implementation that maps a result row to a new {@link com.mitebex.apex.model.scripts.ScriptPackageVersion} object.
 */
class ScriptPackageVersionRowMapper implements RowMapper {
    final ScriptPackageAdminDAOImpl dao;
    ScriptPackageVersionRowMapper(ScriptPackageAdminDAOImpl dao)
    {
        this.dao = dao;
    }

    public Object mapRow(ResultSet rs, int num) throws SQLException
    {

            LobHandler lobHandler = new DefaultLobHandler();
    
        ScriptPackageVersionImpl obj = new ScriptPackageVersionImpl();

            
            obj.setId(rs.getLong(1));
            obj.setVersion(rs.getString(2));
            // The status text must match a ScriptPackageVersionStatus constant name exactly, or
            // valueOf throws IllegalArgumentException.
            obj.setStatus(ScriptPackageVersionStatus.valueOf(rs.getString(3)));
            // Notes are stored as a CLOB, so column 4 is read through the LOB handler instead of
            // getString.
            obj.setNotes(lobHandler.getClobAsString(rs, 4));
            obj.setRevision(rs.getLong(5));
    
        return obj;
    }

}
