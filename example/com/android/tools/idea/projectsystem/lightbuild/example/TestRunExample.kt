package com.android.tools.idea.projectsystem.lightbuild.example

import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.android.tools.idea.projectsystem.getProjectSystem
import com.android.tools.idea.projectsystem.lightbuild.LightbuildAndroidTestRunConfiguration
import com.android.tools.idea.projectsystem.lightbuild.LightbuildAndroidTestRunConfigurationType
import com.android.tools.idea.projectsystem.lightbuild.LightbuildTestRunConfiguration
import com.android.tools.idea.projectsystem.lightbuild.LightbuildTestRunConfigurationType
import com.android.tools.idea.run.AndroidDevice
import com.android.tools.idea.run.DeployTarget
import com.android.tools.idea.run.DeviceFutures
import com.android.tools.idea.run.editor.DeployTargetProvider
import com.intellij.execution.Executor
import com.intellij.execution.RunManager
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView
import com.intellij.ide.plugins.PluginLoader
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowId
import java.io.File
import javax.swing.JLabel
import javax.swing.JTextField
import org.jdom.Element
import org.jdom.output.Format
import org.jdom.output.XMLOutputter

/*
 * The host's part of the test runs: the IDE creates configurations from the types that plugin.xml
 * registers, lets the user pick a module, devices and options, and runs them with the Run or Debug
 * executor, starting the process that the run returns and showing it in its console.
 */

/** Opens and syncs the sample, as the IDE does before a run. */
fun openSyncedSample(sample: File): Project {
  val project = ExampleHost.openSampleProject(sample)
  val result = project.getProjectSystem().getSyncManager().requestSyncProject(ProjectSystemSyncManager.SyncReason.PROJECT_LOADED).get()
  println("== Sync of ${project.name}: $result")
  return project
}

/** A new configuration of the registered type [T], named [name], on module [moduleName], added to the run manager. */
inline fun <reified T : ConfigurationType> createConfiguration(project: Project, name: String, moduleName: String?): RunConfiguration {
  val type = ConfigurationType.CONFIGURATION_TYPE_EP.extensionList.filterIsInstance<T>().single()
  val runManager = RunManager.getInstance(project)
  val settings = runManager.createConfiguration(name, type.getConfigurationFactories().single())
  runManager.addConfiguration(settings)
  val module = moduleName?.let { ModuleManager.getInstance(project).findModuleByName(it) ?: error("No module $it") }
  when (val configuration = settings.configuration) {
    is LightbuildTestRunConfiguration -> configuration.configurationModule.module = module
    is LightbuildAndroidTestRunConfiguration -> configuration.configurationModule.module = module
  }
  println("== Configuration \"$name\" of type ${type.getDisplayName()}, module $moduleName")
  return settings.configuration
}

/** Runs [configuration] with the executor [executorId] as the IDE does, waits for its process and prints its console. */
fun runAndShow(configuration: RunConfiguration, executorId: String = ToolWindowId.RUN) {
  val executor = Executor(executorId)
  val env = ExecutionEnvironment(executor, configuration.project, configuration, DataContext.EMPTY_CONTEXT)
  val state = configuration.getState(executor, env) ?: return println("== Nothing to run")
  val result = state.execute(executor, object : ProgramRunner<Any> {}) ?: return println("== Nothing to run")
  val processHandler = result.processHandler!!
  processHandler.startNotify()
  processHandler.waitFor(60_000)
  val console = result.executionConsole as SMTRunnerConsoleView
  println("== Console output (${executorId} executor)")
  console.output.lines().filter { it.isNotEmpty() }.forEach { println("  ${ExampleHost.relative(it)}") }
  println("== Test tree")
  println(console.testsRoot.render("  "))
  println("== Process exit code: ${processHandler.exitCode}")
}

/** A host test run of the sample library's host tests after a sync. */
fun hostTestJob(sample: File) {
  val project = openSyncedSample(sample)
  runAndShow(createConfiguration<LightbuildTestRunConfigurationType>(project, "lib tests", "lib.test"))
}

/** The modules that a device test configuration offers, among all modules of the synced sample. */
fun deviceTestModulesJob(sample: File) {
  val project = openSyncedSample(sample)
  val configuration = createConfiguration<LightbuildAndroidTestRunConfigurationType>(project, "device tests", null)
    as LightbuildAndroidTestRunConfiguration
  println("== All modules: ${ModuleManager.getInstance(project).modules.map { it.name }.sorted()}")
  println("== Valid for a device test run: ${configuration.getValidModules().map { it.name }}")
}

/** The user fills the configuration's settings form (scope, package, class, method) and applies it. */
private fun setFilter(configuration: LightbuildAndroidTestRunConfiguration) {
  val editor = configuration.getConfigurationEditor()
  editor.resetFrom(configuration)
  val fields = editor.component.components.filterIsInstance<JTextField>()
  listOf("method", "lib", "SampleTest", "first").zip(fields).forEach { (value, field) -> field.text = value }
  editor.applyTo(configuration)
  val labels = editor.component.components.filterIsInstance<JLabel>().map { it.text }
  println("== Settings form: " + labels.zip(fields).joinToString { (label, field) -> "$label ${field.text}" })
}

/** A device test configuration written to XML, as the IDE stores it, and read back into a new one. */
fun deviceTestXmlJob(sample: File) {
  val project = openSyncedSample(sample)
  val configuration = createConfiguration<LightbuildAndroidTestRunConfigurationType>(project, "device tests", "lib.androidTest")
    as LightbuildAndroidTestRunConfiguration
  setFilter(configuration)
  val element = Element("configuration")
  configuration.writeExternal(element)
  val xml = XMLOutputter(Format.getCompactFormat()).outputString(element)
  println("== Written: $xml")
  val copy = createConfiguration<LightbuildAndroidTestRunConfigurationType>(project, "read back", null) as LightbuildAndroidTestRunConfiguration
  copy.readExternal(element)
  val options = copy.getOptions()
  println("== Read back: module ${copy.configurationModule.module?.name}, scope ${options.scopeName}, package ${options.packageName}, " +
    "class ${options.className}, method ${options.methodName}")
}

/** A deploy target provider whose target gives [devices], as the IDE's device picker does. */
class ExampleDeployTargetProvider(private val devices: List<AndroidDevice>) : DeployTargetProvider() {
  override fun getDeployTarget(project: Project) = DeployTarget { DeviceFutures(devices) }
}

/** A device test run of the sample library's device tests, filtered by the configuration's options, on [devices]. */
fun deviceTestJob(sample: File, devices: List<AndroidDevice>) {
  val project = openSyncedSample(sample)
  val configuration = createConfiguration<LightbuildAndroidTestRunConfigurationType>(project, "device tests", "lib.androidTest")
    as LightbuildAndroidTestRunConfiguration
  setFilter(configuration)
  val provider = ExampleDeployTargetProvider(devices)
  configuration.deployTargetContext.deployTargetProviders += provider
  configuration.deployTargetContext.currentDeployTargetProvider = provider
  println("== Devices: ${devices.joinToString { "${it.name} (${it.serial})" }.ifEmpty { "none" }}")
  try {
    runAndShow(configuration)
  } catch (e: IllegalStateException) {
    println("== Run failed: ${e.message}")
  }
}

val STAND_IN_DEVICES = listOf(AndroidDevice("emulator-5554", "Pixel 8 API 35"))
