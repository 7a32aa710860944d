/*
 * Common parent of the per-scope interface settings, holding only the scope type and writing the
 * Scope row in describe, which subclasses call before adding their own rows.
 */
package io.zalnetia.common.model.interfaceSettings;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;
import io.zalnetia.common.TextTable;

import java.util.Map;

@DataObject(generateConverter = true)
public abstract class InterfaceSettingsBase
{
    private FeS3ScopeType scopeType;

    public InterfaceSettingsBase(final FeS3ScopeType scopeType)
    {
        this.scopeType = scopeType;
    }

    /**
     * Leaves the scope type null; the subclass converters fill it from the "type" key after this
     * constructor returns.
     */
    public InterfaceSettingsBase(JsonObject jsonObject)
    {
    }

    public JsonObject toJson()
    {
        return null;
    }

    public FeS3ScopeType getScopeType()
    {
        return scopeType;
    }

    public void setScopeType(final FeS3ScopeType scopeType)
    {
        this.scopeType = scopeType;
    }

    public void describe(final TextTable table, final Map<String, String> volumeMap)
    {
        table.addCell("Scope").addCell(scopeType.getValue());
    }
}
