/*
 * Value key made of a product id and a module id; two keys are equal when both ids match, and the
 * hash comes from the two ids joined into one string.
 */
package com.cysalia.licence.api;

/**
 * 模块键, 由产品id与模块id组成
 */
public class ModuleKey {
	private String productId;
	private String moduleId;

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ModuleKey)) {
			return false;
		}

		ModuleKey key = (ModuleKey)obj;
		// A key whose ids are null makes this throw NullPointerException, because equals is called
		// on the other key's fields.
		return key.productId.equals(productId) && key.moduleId.equals(moduleId);
	}

	@Override
	public int hashCode() {
		return (productId + moduleId).hashCode();
	}

	public ModuleKey(final String productId, final String moduleId) {
		this.productId = productId;
		this.moduleId = moduleId;
	}

	public ModuleKey(final Module module) {
		this(module.getProductId(), module.getId());
	}

	public String getProductId() {
		return productId;
	}

	public String getModuleId() {
		return moduleId;
	}
}
