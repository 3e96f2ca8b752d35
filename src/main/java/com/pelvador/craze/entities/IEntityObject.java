package com.pelvador.craze.entities;

/**
 * Implemented by entities that can hand out their odata model object.
 */
public interface IEntityObject {
    /**
     * Obtains the entity's odata model representation object
     *
     * @return The entity's odata representation
     */
    Object getDto();
}
