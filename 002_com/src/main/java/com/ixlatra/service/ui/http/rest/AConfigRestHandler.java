package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.renrilin.config.ConfigItem;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A part of the service config over REST: GET gives the plain items of the part (strings,
 * numbers, booleans) by field name; PUT sets the named ones that are not locked and saves the
 * config. Password items are never read or written here.
 */
public abstract class AConfigRestHandler extends ARestHandler {

    private static final long serialVersionUID = -4414546370738426826L;

    protected AConfigRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    /**
     * @param id the path segment after the route, or null
     * @return the config object whose items this route serves, null if there is none of that id
     */
    protected abstract Object getComponent(String id);

    /**
     * @return the names of the items this route serves, null for all plain items of the part
     */
    protected Set<String> getItemNames() {
        return null;
    }

    @Override
    public HttpResponse get(String id, QueryParams params) {
        Object component = getComponent(id);
        if (component == null) {
            return new HttpResponse(404, "");
        }
        JsonObject json = new JsonObject();
        for (Field f : itemFields(component.getClass(), getItemNames())) {
            Object value = item(component, f).getValue();
            if (value instanceof Number) {
                json.addProperty(f.getName(), (Number) value);
            } else if (value instanceof Boolean) {
                json.addProperty(f.getName(), (Boolean) value);
            } else if (value != null) {
                json.addProperty(f.getName(), value.toString());
            } else {
                json.add(f.getName(), null);
            }
        }
        return new HttpResponse(json.toString());
    }

    @Override
    public HttpResponse put(String id, BodyParams params) {
        Object component = getComponent(id);
        if (component == null) {
            return new HttpResponse(404, "");
        }
        Map<String, Field> fields = new java.util.HashMap<String, Field>();
        for (Field f : itemFields(component.getClass(), getItemNames())) {
            fields.put(f.getName(), f);
        }
        List<String> locked = new ArrayList<String>();
        boolean changed = false;
        for (Map.Entry<String, JsonElement> e : params.getJson().entrySet()) {
            Field f = fields.get(e.getKey());
            if (f == null) {
                throw new BadRequestException("No such setting: " + e.getKey());
            }
            @SuppressWarnings("unchecked")
            ConfigItem<Object> item = (ConfigItem<Object>) item(component, f);
            if (item.isLocked()) {
                locked.add(e.getKey());
                continue;
            }
            Object value = parse(e.getKey(), valueType(f), e.getValue());
            if (!java.util.Objects.equals(value, item.getValue())) {
                item.setValue(value);
                changed = true;
            }
        }
        if (changed) {
            app.saveConfig();
        }
        if (!locked.isEmpty()) {
            JsonObject json = new JsonObject();
            json.addProperty("locked", String.join(",", locked));
            return new HttpResponse(409, json.toString());
        }
        return success();
    }

    private static ConfigItem<?> item(Object component, Field f) {
        try {
            return (ConfigItem<?>) f.get(component);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The public ConfigItem fields whose value is a string, number or boolean.
     */
    static List<Field> itemFields(Class<?> type, Set<String> names) {
        List<Field> list = new ArrayList<Field>();
        for (Field f : type.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && ConfigItem.class.isAssignableFrom(f.getType())
                    && valueType(f) != null && !f.getName().toLowerCase(Locale.ROOT).contains("password")
                    && (names == null || names.contains(f.getName()))) {
                list.add(f);
            }
        }
        return list;
    }

    static Class<?> valueType(Field f) {
        Type t = f.getGenericType();
        if (t instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
            if (arg == String.class || arg == Boolean.class || arg == Integer.class || arg == Long.class
                    || arg == Float.class || arg == Double.class) {
                return (Class<?>) arg;
            }
        }
        return null;
    }

    private static Object parse(String name, Class<?> type, JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (!e.isJsonPrimitive()) {
            throw new BadRequestException(name + " must be a plain value");
        }
        try {
            if (type == String.class) {
                return e.getAsString();
            } else if (type == Boolean.class) {
                String s = e.getAsString();
                if (!"true".equalsIgnoreCase(s) && !"false".equalsIgnoreCase(s)) {
                    throw new BadRequestException(name + " must be true or false");
                }
                return Boolean.valueOf(s);
            } else if (type == Integer.class) {
                return Integer.valueOf(e.getAsString());
            } else if (type == Long.class) {
                return Long.valueOf(e.getAsString());
            } else if (type == Float.class) {
                return Float.valueOf(e.getAsString());
            }
            return Double.valueOf(e.getAsString());
        } catch (NumberFormatException ex) {
            throw new BadRequestException(name + " must be a number", ex);
        }
    }
}
