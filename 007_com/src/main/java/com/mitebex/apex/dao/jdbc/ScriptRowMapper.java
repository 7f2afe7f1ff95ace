package com.mitebex.apex.dao.jdbc;

import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.apex.model.scripts.actions.ActionFactory;
import com.mitebex.apex.model.scripts.invoqscript.ScriptImpl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.jdbc.support.lob.LobHandler;

/**
 * A {@link org.springframework.jdbc.core.RowMapper} implementation that maps a result row to a new {@link com.mitebex.apex.model.scripts.Script} object.
 *
 * The actions are restored from the XML meta data column when it is present.
 */
class ScriptRowMapper implements RowMapper {
    final ScriptPackageAdminDAOImpl dao;
    
    ScriptRowMapper(ScriptPackageAdminDAOImpl dao)
    {
        this.dao = dao;
    }


    public Object mapRow(ResultSet rs, int num) throws SQLException
    {
        LobHandler lobHandler = new DefaultLobHandler();
    
        ScriptImpl obj = new ScriptImpl();
        
        obj.setId(rs.getLong(1));
        obj.setType(ScriptType.valueOf(rs.getString(2)));
        obj.setName(rs.getString(3));
        obj.setNotes(rs.getString(4));
        obj.setCode(lobHandler.getClobAsString(rs, 5));
    
        String metaDataXML = lobHandler.getClobAsString(rs, 6);
        if (metaDataXML != null && metaDataXML.length() > 0)
        {
            Object alist = ActionFactory.getXstream().fromXML(metaDataXML);
            obj.setActions((List)alist);
        }
         
    
        return obj;
    }
}
