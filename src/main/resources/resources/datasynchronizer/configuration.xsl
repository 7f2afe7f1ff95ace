<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns a data synchronizer configuration (configuration.xsd) into the Spring context that
     ConfigurationParsingServiceImpl loads; DataSynchronizerImpl takes bean synchronizerImpl from it.
     Each company, table and field becomes a bean of the class it names, with the setters its
     attributes name. Beans take the node's services and auditSyncService by property name
     (default-autowire="byName"), e.g. DataSyncPersonServiceImpl its personService and organizationService. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

	<xsl:output method="xml" indent="yes" doctype-public="-//SPRING//DTD BEAN//EN"
		doctype-system="http://www.springframework.org/dtd/spring-beans.dtd"/>

	<xsl:template match="/telviro-synchronizer">
		<beans default-autowire="byName">
			<import resource="classpath:resources/spring/logApplicationContext.xml"/>

			<bean id="synchronizerImpl" class="com.mitebex.apex.datasynchronizer.processor.SynchronizerImpl">
				<property name="companySynchronizers">
					<map>
						<xsl:for-each select="company">
							<entry key="{@name}" value-ref="{generate-id()}"/>
						</xsl:for-each>
					</map>
				</property>
				<property name="reportKeepers">
					<set>
						<xsl:for-each select="company">
							<ref bean="{generate-id()}_reportKeeper"/>
						</xsl:for-each>
					</set>
				</property>
			</bean>

			<!-- marks each processed staging row (telviro_action, last_sync_date) -->
			<bean id="rowStagingTableMarker" class="com.mitebex.apex.datasynchronizer.processor.RowStagingTableMarker"/>

			<xsl:apply-templates select="company"/>
		</beans>
	</xsl:template>

	<xsl:template match="company">
		<xsl:variable name="id" select="generate-id()"/>
		<!-- one_db as the validator reads it: missing means true without a staging area, false with one -->
		<xsl:variable name="oneDB">
			<xsl:choose>
				<xsl:when test="@one_db"><xsl:value-of select="translate(@one_db, 'TRUEFALS', 'truefals')"/></xsl:when>
				<xsl:when test="staging_area">false</xsl:when>
				<xsl:otherwise>true</xsl:otherwise>
			</xsl:choose>
		</xsl:variable>
		<xsl:variable name="staging">
			<xsl:choose>
				<xsl:when test="$oneDB = 'true'">telviRoDataSource</xsl:when>
				<xsl:otherwise><xsl:value-of select="$id"/>_stagingDataSource</xsl:otherwise>
			</xsl:choose>
		</xsl:variable>

		<bean id="{$id}_reportKeeper" class="com.mitebex.apex.datasynchronizer.reporting.ReportKeeperImpl">
			<property name="companyName" value="{@name}"/>
		</bean>

		<bean id="{$id}_rowReporter" class="com.mitebex.apex.datasynchronizer.processor.RowReporter">
			<property name="reportKeeper" ref="{$id}_reportKeeper"/>
		</bean>

		<xsl:if test="$oneDB != 'true'">
			<!-- the staging database: JDBC_* keys of the properties file (a class path name, or a URL when it holds "://") -->
			<bean id="{$id}_stagingProperties" class="org.springframework.beans.factory.config.PropertiesFactoryBean">
				<property name="location">
					<xsl:attribute name="value">
						<xsl:if test="not(contains(staging_area/@properties_file, '://'))">classpath:</xsl:if>
						<xsl:value-of select="staging_area/@properties_file"/>
					</xsl:attribute>
				</property>
			</bean>
			<bean id="{$id}_stagingDataSource" class="com.mitebex.apex.dao.TelviRoDataSource" destroy-method="close">
				<property name="comboPooledDataSource">
					<bean class="com.mchange.v2.c3p0.ComboPooledDataSource">
						<property name="driverClass" value="#{{{$id}_stagingProperties['JDBC_DRIVER_CLASS_NAME']}}"/>
						<property name="jdbcUrl" value="#{{{$id}_stagingProperties['JDBC_URL']}}"/>
						<property name="user" value="#{{{$id}_stagingProperties['JDBC_USERNAME']}}"/>
						<property name="password" value="#{{{$id}_stagingProperties['JDBC_PASSWORD']}}"/>
					</bean>
				</property>
			</bean>
		</xsl:if>

		<bean id="{$id}" class="{@class}" init-method="afterPropertiesSet">
			<property name="companyName" value="{@name}"/>
			<property name="syncUser" value="{@sync_user}"/>
			<xsl:if test="@failure_limit">
				<property name="failureLimit" value="{@failure_limit}"/>
			</xsl:if>
			<property name="oneDB" value="{$oneDB}"/>
			<property name="companyService" ref="organizationService"/>
			<property name="personService">
				<bean class="com.mitebex.apex.datasynchronizer.services.DataSyncPersonServiceImpl"/>
			</property>
			<property name="telviroDataSource" ref="telviRoDataSource"/>
			<property name="stagingDataSource" ref="{$staging}"/>
			<property name="reportKeeper" ref="{$id}_reportKeeper"/>
			<property name="tableSynchronizers">
				<list>
					<xsl:apply-templates select="table">
						<xsl:with-param name="company" select="$id"/>
						<xsl:with-param name="staging" select="$staging"/>
					</xsl:apply-templates>
				</list>
			</property>
		</bean>

		<xsl:for-each select="table">
			<bean id="{generate-id()}_service" class="{@data_synchronization_service}"/>
		</xsl:for-each>
	</xsl:template>

	<xsl:template match="table">
		<xsl:param name="company"/>
		<xsl:param name="staging"/>
		<bean class="{@class}">
			<property name="stagingTableName" value="{@staging_table_name}"/>
			<property name="stagingDataSource" ref="{$staging}"/>
			<property name="reportKeeper" ref="{$company}_reportKeeper"/>
			<property name="dataSynchronizationService" ref="{generate-id()}_service"/>
			<property name="rowSynchronizer">
				<!-- the row synchronizer behind the staging row marker and the row reporter -->
				<bean class="org.springframework.aop.framework.ProxyFactoryBean" autowire="no">
					<property name="interceptorNames">
						<list>
							<value>rowStagingTableMarker</value>
							<value><xsl:value-of select="$company"/>_rowReporter</value>
						</list>
					</property>
					<property name="target">
						<bean class="{@row_synchronizer}">
							<property name="tableName" value="{@staging_table_name}"/>
							<property name="stagingDataSource" ref="{$staging}"/>
							<property name="reportKeeper" ref="{$company}_reportKeeper"/>
							<property name="dataSynchronizationService" ref="{generate-id()}_service"/>
							<property name="fieldSynchronizers">
								<map>
									<xsl:apply-templates select="field">
										<xsl:with-param name="company" select="$company"/>
									</xsl:apply-templates>
								</map>
							</property>
						</bean>
					</property>
				</bean>
			</property>
		</bean>
	</xsl:template>

	<!-- the row synchronizers look their fields up by staging column name -->
	<xsl:template match="field">
		<xsl:param name="company"/>
		<entry key="{@stage_field_name}">
			<bean class="{@class}">
				<property name="stageFieldName" value="{@stage_field_name}"/>
				<property name="modelPropertyName" value="{@model_property_name}"/>
				<property name="reportKeeper" ref="{$company}_reportKeeper"/>
				<property name="stagingFieldStrategy"><bean class="{@staging_field_strategy}"/></property>
				<property name="modelTypeMapper"><bean class="{@model_type_mapper}"/></property>
				<property name="fieldDefaulter">
					<bean class="com.mitebex.apex.datasynchronizer.processor.field.FieldDefaulterImpl">
						<xsl:if test="@default_value">
							<property name="defaultValue" value="{@default_value}"/>
						</xsl:if>
					</bean>
				</property>
				<property name="validators">
					<list>
						<xsl:for-each select="validator">
							<bean class="{@class}"/>
						</xsl:for-each>
					</list>
				</property>
			</bean>
		</entry>
	</xsl:template>

</xsl:stylesheet>
