/*
 * Runs the Lightbuild host test and device test run configurations against one synced copy of the
 * sample. All tests share that copy, because the class uses a per-class lifecycle and syncs once
 * in openAndSyncSample. Configurations are made from the registered types and given their module
 * directly; device configurations also get a provider of fixed devices. run() executes the
 * configuration's state, starts the process, waits up to 30 seconds and returns the test console,
 * whose output and tree the tests check. The tests also cover module validation, XML persistence
 * of the device options, missing targets and the exit code of the test process handler.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager.SyncReason
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager.SyncResult
import com.android.tools.idea.projectsystem.getProjectSystem
import com.android.tools.idea.run.AndroidDevice
import com.android.tools.idea.run.DeployTarget
import com.android.tools.idea.run.DeviceFutures
import com.android.tools.idea.run.editor.DeployTargetProvider
import com.intellij.execution.Executor
import com.intellij.execution.RunManager
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView
import com.intellij.ide.plugins.PluginLoader
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowId
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.jdom.Element
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import org.melrator.ide.api.model.schema.TaskInfo

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TestRunsTest {
  /**
   * Kept so that a later test can open an unsynced project on the same folder.
   */
  private lateinit var tmp: File
  private lateinit var project: Project

  /** A synced project on a copy of the sample, as the host opens it before a run. */
  @BeforeAll
  fun openAndSyncSample(@TempDir tmp: File) {
    this.tmp = tmp
    StudioFlags.LIGHTBUILD_ENABLE.override(true)
    PluginLoader.loadPlugins()
    project = openSampleCopy(tmp)
    assertEquals(SyncResult.SUCCESS, project.getProjectSystem().getSyncManager().requestSyncProject(SyncReason.USER_REQUEST).get())
  }

  @AfterAll
  fun tearDown() {
    StudioFlags.LIGHTBUILD_ENABLE.clearOverride()
    System.clearProperty("lightbuild.cache.dir")
  }

  /** A configuration of the type that plugin.xml registers, on [moduleName], from the run manager. */
  private inline fun <reified T : ConfigurationType> configuration(moduleName: String?): RunConfiguration {
    // single() requires exactly one registered type of class T.
    val type = ConfigurationType.CONFIGURATION_TYPE_EP.extensionList.filterIsInstance<T>().single()
    val configuration = RunManager.getInstance(project).createConfiguration("tests", type.getConfigurationFactories().single()).configuration
    // A null name leaves the module unset, and an unknown name fails on !!.
    val module = moduleName?.let { ModuleManager.getInstance(project).findModuleByName(it)!! }
    // The two configuration classes each keep their own module, so each is set in its own branch;
    // any other class is returned unchanged.
    when (configuration) {
      is LightbuildTestRunConfiguration -> configuration.configurationModule.module = module
      is LightbuildAndroidTestRunConfiguration -> configuration.configurationModule.module = module
    }
    return configuration
  }

  private fun deviceConfiguration(moduleName: String?, vararg devices: AndroidDevice) =
    (configuration<LightbuildAndroidTestRunConfigurationType>(moduleName) as LightbuildAndroidTestRunConfiguration).apply {
      // The provider hands out all the given devices, possibly none. With none, a run has a
      // provider but no devices.
      val provider = object : DeployTargetProvider() {
        override fun getDeployTarget(project: Project) = DeployTarget { DeviceFutures(devices.toList()) }
      }
      deployTargetContext.deployTargetProviders += provider
      // The provider is registered and made current, so the run picks it.
      deployTargetContext.currentDeployTargetProvider = provider
    }

  /** Runs [configuration] as the host does: its state executed, the process started and awaited; returns the console. */
  private fun run(configuration: RunConfiguration, executorId: String = ToolWindowId.RUN): SMTRunnerConsoleView {
    // The executor id sets the mode: RUN leads to TEST and DEBUG to TEST_DEBUG, as the debug test
    // checks.
    val executor = Executor(executorId)
    val env = ExecutionEnvironment(executor, project, configuration, DataContext.EMPTY_CONTEXT)
    // An empty ProgramRunner is enough here; execute must return a result that has a process
    // handler.
    val result = configuration.getState(executor, env)!!.execute(executor, object : ProgramRunner<Any> {})!!
    result.processHandler!!.run {
      // The process only starts on startNotify. waitFor returns false if it has not ended within
      // 30 seconds, which fails the assertion.
      startNotify()
      assertTrue(waitFor(30_000))
    }
    return result.executionConsole as SMTRunnerConsoleView
  }

  @Test
  fun `a host test run of the library runs its host test task into the test console`() {
    val console = run(configuration<LightbuildTestRunConfigurationType>("lib.test"))

    // The console starts with the mode, then the command, which names the lib:hostTest task.
    assertTrue(console.output.startsWith("TEST: "), console.output.toString())
    assertTrue(console.output.contains("lib:hostTest\n"))
    val suite = console.testsRoot.children.single()
    assertEquals("lib:hostTest", suite.name)
    // Each test node renders as "class.method: status".
    assertEquals(listOf("lib.SampleTest.first: PASSED", "lib.SampleTest.second: PASSED"), suite.children.map { it.toString() })
    assertTrue(!console.testsRoot.isDefect)
  }

  @Test
  fun `the debug executor runs the tests in TEST_DEBUG mode`() {
    val host = run(configuration<LightbuildTestRunConfigurationType>("lib.test"), ToolWindowId.DEBUG)
    val device = run(deviceConfiguration("lib.androidTest", AndroidDevice("emulator-5554", "Pixel")), ToolWindowId.DEBUG)

    assertTrue(host.output.startsWith("TEST_DEBUG: "), host.output.toString())
    assertTrue(device.output.startsWith("TEST_DEBUG: "), device.output.toString())
  }

  @Test
  fun `a module that is not a source set module is refused by both runs`() {
    // lib is not a source set module. The host run fails with a message naming it, and the device
    // run fails on the missing Android facet.
    val host = assertFailsWith<IllegalStateException> { run(configuration<LightbuildTestRunConfigurationType>("lib")) }
    val device = assertFailsWith<IllegalStateException> { run(deviceConfiguration("lib", AndroidDevice("emulator-5554", "Pixel"))) }

    assertEquals("Not a source set module! lib", host.message)
    assertEquals("Facet is not found", device.message)
  }

  @Test
  fun `only source set modules with a device test task are valid for a device test run`() {
    val configuration = configuration<LightbuildAndroidTestRunConfigurationType>(null) as LightbuildAndroidTestRunConfiguration

    // With no module set, the only valid module is lib.androidTest, the one source set module with
    // a device test task.
    assertEquals(listOf("lib.androidTest"), configuration.getValidModules().map { it.name })
  }

  @Test
  fun `a device test configuration keeps its module and options in XML, and an absent option reads back as null`() {
    val written = deviceConfiguration("lib.androidTest").apply {
      getOptions().scopeName = "class"
      getOptions().packageName = "lib"
      getOptions().className = "SampleTest"
    }
    val element = Element("configuration")
    written.writeExternal(element)
    // A stale methodName is set first, to show that readExternal clears options the XML leaves
    // out.
    val read = deviceConfiguration(null).apply { getOptions().methodName = "stale" }
    read.readExternal(element)

    assertEquals("lib.androidTest", element.getAttributeValue("module"))
    // Null options are not written to the XML.
    assertNull(element.getAttributeValue("methodName"))
    assertEquals("lib.androidTest", read.configurationModule.module?.name)
    with(read.getOptions()) {
      assertEquals(listOf("class", "lib", "SampleTest", null), listOf(scopeName, packageName, className, methodName))
    }
  }

  @Test
  fun `a device test run runs the device test task on the target's devices with the options as the filter`() {
    val configuration = deviceConfiguration("lib.androidTest", AndroidDevice("emulator-5554", "Pixel"), AndroidDevice("emulator-5556", "Tablet"))
    configuration.getOptions().className = "SampleTest"
    val console = run(configuration)

    val command = console.output.lines().first()
    // The devices go to the build binary as LIGHTBUILD_DEVICES, comma-separated in the given
    // order, and the class option goes as LIGHTBUILD_TEST_CLASS.
    assertTrue(command.startsWith("TEST: LIGHTBUILD_DEVICES=emulator-5554,emulator-5556 LIGHTBUILD_TEST_CLASS=SampleTest "), command)
    assertTrue(command.endsWith("lightbuild-build lib:deviceTest"), command)
    // render() puts the test tree in the failure message.
    assertTrue(console.testsRoot.children.isNotEmpty() && !console.testsRoot.isDefect, console.testsRoot.render())
  }

  @Test
  fun `a device test run without devices fails with Deployment target not found`() {
    val noDevices = deviceConfiguration("lib.androidTest")
    // With no deploy target provider at all, the run fails with the same message as one whose
    // provider yields no devices.
    val noTarget = configuration<LightbuildAndroidTestRunConfigurationType>("lib.androidTest")

    assertEquals("Deployment target not found", assertFailsWith<IllegalStateException> { run(noDevices) }.message)
    assertEquals("Deployment target not found", assertFailsWith<IllegalStateException> { run(noTarget) }.message)
  }

  @Test
  fun `the test process ends with the build binary's exit code, and fails at once without a sync`() {
    // The build binary cannot run this task, so it exits with 1.
    val failing = LightbuildTestProcessHandler(project, listOf(TaskInfo("nowhere:hostTest", null, true)), ExecutionMode.TEST)
    // A project on the temp root has never been synced, so the handler ends with 1 at once.
    val unsynced = LightbuildTestProcessHandler(Project(tmp.path), emptyList(), ExecutionMode.TEST)

    assertEquals(1, failing.startAndWait())
    assertEquals(1, unsynced.startAndWait())
  }

  /**
   * Starts the handler, requires it to end within 30 seconds, and returns its exit code, which may
   * be null.
   */
  private fun ProcessHandler.startAndWait(): Int? {
    startNotify()
    assertTrue(waitFor(30_000))
    return exitCode
  }
}
