/*
 * Collects an app and device description through a nested builder and freezes it into an immutable
 * object whose fields carry Gson JSON key names. Callers fill the builder with chained setters,
 * then call build. Build checks that all fifteen values were set before passing them to the
 * private constructor. String setters swap null for the text "unknown", so a String field is
 * missing only when its setter was never called. The two numeric fields have no such default and
 * must be set explicitly.
 */
package com.garvelin.dexcomlibrary.model;

import com.google.gson.annotations.SerializedName;

public class PhoneInformation
{
	/**
	 * The builder is mutable and reusable: each build call creates a new PhoneInformation from the
	 * values held at that moment, so later setter calls don't change objects already built.
	 */
	public static class Builder
	{
		/**
		 * Stored in place of any null String passed to a setter, so a built object never holds a
		 * null String.
		 */
		public static final String UNKNOWN = "unknown";

		private String m_appPackageName;
		private String m_appVersion;
		private String m_osVersionRelease;
		private String m_osVersionIncremental;
		/**
		 * Boxed so that null can mean not yet set, which lets build tell an unset SDK level from a
		 * real value such as 0.
		 */
		private Integer m_osVersionSdkInt;
		private String m_buildProduct;
		private String m_buildDevice;
		private String m_buildBoard;
		private String m_buildManufacturer;
		private String m_buildBrand;
		private String m_buildModel;
		private String m_buildBootloader;
		private String m_buildHardware;
		private String m_buildRadioVersion;
		/**
		 * Boxed for the same reason as m_osVersionSdkInt: null means setPid was never called.
		 */
		private Integer m_pid;

		public PhoneInformation build()
		{
			// String setters never store null, so a null here only means its setter was skipped;
			// for example, a builder given every value except setPid fails this check.
			if(    m_appPackageName != null
					&& m_appVersion != null
					&& m_osVersionRelease != null
					&& m_osVersionIncremental != null
					&& m_osVersionSdkInt != null
					&& m_buildProduct != null
					&& m_buildDevice != null
					&& m_buildBoard != null
					&& m_buildManufacturer != null
					&& m_buildBrand != null
					&& m_buildModel != null
					&& m_buildBootloader != null
					&& m_buildHardware != null
					&& m_buildRadioVersion != null
					&& m_pid != null )
			{
				// The two Integer fields are unboxed into int parameters here, which works only
				// because the check above ruled out null.
				return new PhoneInformation(
						m_appPackageName,
						m_appVersion,
						m_osVersionRelease,
						m_osVersionIncremental,
						m_osVersionSdkInt,
						m_buildProduct,
						m_buildDevice,
						m_buildBoard,
						m_buildManufacturer,
						m_buildBrand,
						m_buildModel,
						m_buildBootloader,
						m_buildHardware,
						m_buildRadioVersion,
						m_pid);
			}
			else
			{
				// Thrown instead of building a partial object; the message doesn't say which field
				// was left unset.
				throw new IllegalStateException("PhoneInformation builder did not have all fields set.");
			}
		}

		/**
		 * Takes a primitive, so null can't be passed; the value is boxed into the Integer field.
		 */
		public Builder setOsVersionSdkInt(int osVersionSdkInt)
		{
			m_osVersionSdkInt = osVersionSdkInt;
			return this;
		}

		public Builder setPid(int processId)
		{
			m_pid = processId;
			return this;
		}

		public Builder setAppPackageName(String appPackageName)
		{
			// Null becomes UNKNOWN, while an empty string is kept as given; every String setter
			// below follows the same rule.
			m_appPackageName = appPackageName == null ? UNKNOWN : appPackageName;
			return this;
		}

		public Builder setAppVersion(String appVersion)
		{
			m_appVersion = appVersion == null ? UNKNOWN : appVersion;
			return this;
		}

		public Builder setBuildBoard(String buildBoard)
		{
			m_buildBoard = buildBoard == null ? UNKNOWN : buildBoard;
			return this;
		}

		public Builder setBuildBootloader(String buildBootloader)
		{
			m_buildBootloader = buildBootloader == null ? UNKNOWN : buildBootloader;
			return this;
		}

		public Builder setBuildBrand(String buildBrand)
		{
			m_buildBrand = buildBrand == null ? UNKNOWN : buildBrand;
			return this;
		}

		public Builder setBuildDevice(String buildDevice)
		{
			m_buildDevice = buildDevice == null ? UNKNOWN : buildDevice;
			return this;
		}

		public Builder setBuildHardware(String buildHardware)
		{
			m_buildHardware = buildHardware == null ? UNKNOWN : buildHardware;
			return this;
		}

		public Builder setBuildManufacturer(String buildManufacturer)
		{
			m_buildManufacturer = buildManufacturer == null ? UNKNOWN : buildManufacturer;
			return this;
		}

		public Builder setBuildModel(String buildModel)
		{
			m_buildModel = buildModel == null ? UNKNOWN : buildModel;
			return this;
		}

		public Builder setBuildProduct(String buildProduct)
		{
			m_buildProduct = buildProduct == null ? UNKNOWN : buildProduct;
			return this;
		}

		public Builder setBuildRadioVersion(String buildRadioVersion)
		{
			m_buildRadioVersion = buildRadioVersion == null ? UNKNOWN : buildRadioVersion;
			return this;
		}

		public Builder setOsVersionIncremental(String osVersionIncremental)
		{
			m_osVersionIncremental = osVersionIncremental == null ? UNKNOWN : osVersionIncremental;
			return this;
		}

		public Builder setOsVersionRelease(String osVersionRelease)
		{
			m_osVersionRelease = osVersionRelease == null ? UNKNOWN : osVersionRelease;
			return this;
		}
	}

	/**
	 * The serialized names are the JSON keys Gson writes and reads. Renaming a Java field leaves
	 * the JSON unchanged, but changing a key string changes the serialized form.
	 */
	@SerializedName("AppPackageName")			private final String m_appPackageName;
	@SerializedName("AppVersion")				private final String m_appVersion;
	@SerializedName("OsVersionRelease")			private final String m_osVersionRelease;
	@SerializedName("OsVersionIncremental")		private final String m_osVersionIncremental;
	@SerializedName("OsVersionSdkInt")			private final int m_osVersionSdkInt;
	@SerializedName("BuildProduct")				private final String m_buildProduct;
	@SerializedName("BuildDevice")				private final String m_buildDevice;
	@SerializedName("BuildBoard")				private final String m_buildBoard;
	@SerializedName("BuildManufacturer")		private final String m_buildManufacturer;
	@SerializedName("BuildBrand")				private final String m_buildBrand;
	@SerializedName("BuildModel")				private final String m_buildModel;
	@SerializedName("BuildBootloader")			private final String m_buildBootloader;
	@SerializedName("BuildHardware")			private final String m_buildHardware;
	@SerializedName("BuildRadioVersion")		private final String m_buildRadioVersion;
	@SerializedName("PID")						private final int m_pid;

	/**
	 * Private, so the builder is the only way to create an instance; values are stored as given
	 * without being checked again.
	 */
	private PhoneInformation(String appPackageName,
							 String appVersion,
							 String osVersionRelease,
							 String osVersionIncremental,
							 int osVersionSdkInt,
							 String buildProduct,
							 String buildDevice,
							 String buildBoard,
							 String buildManufacturer,
							 String buildBrand,
							 String buildModel,
							 String buildBootloader,
							 String buildHardware,
							 String buildRadioVersion,
							 int pid)
	{
		m_appPackageName = appPackageName;
		m_appVersion = appVersion;
		m_osVersionRelease = osVersionRelease;
		m_osVersionIncremental = osVersionIncremental;
		m_osVersionSdkInt = osVersionSdkInt;
		m_buildProduct = buildProduct;
		m_buildDevice = buildDevice;
		m_buildBoard = buildBoard;
		m_buildManufacturer = buildManufacturer;
		m_buildBrand = buildBrand;
		m_buildModel = buildModel;
		m_buildBootloader = buildBootloader;
		m_buildHardware = buildHardware;
		m_buildRadioVersion = buildRadioVersion;
		m_pid = pid;
	}
}
