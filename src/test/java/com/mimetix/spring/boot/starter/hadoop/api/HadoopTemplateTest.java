/*
 * Exercises HadoopTemplate against an in-process HDFS cluster with one DataNode, started once
 * before all tests and shared through static fields. Each test works through the template from a
 * Spring context booted with the cluster address and user alice. The cluster's own file system
 * acts as an admin for setup such as permissions and quotas. Local files live under
 * hadoop-template-test, and captured standard output checks what the template prints.
 */
package com.mimetix.spring.boot.starter.hadoop.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mimetix.spring.boot.starter.hadoop.example.HadoopExampleApplication;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.protocol.DSQuotaExceededException;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

@ExtendWith(OutputCaptureExtension.class)
class HadoopTemplateTest {
    private static final byte[] DATA = "hello hdfs".getBytes(StandardCharsets.UTF_8);
    private static final File LOCAL = new File("hadoop-template-test");

    private static MiniDFSCluster cluster;
    private static String defaultFs;
    private static ConfigurableApplicationContext context;
    private static HadoopTemplate ht;

    @BeforeAll
    static void startCluster() throws IOException {
        Configuration conf = new Configuration();
        // Putting the cluster's storage under LOCAL keeps its data next to the other local test
        // files.
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File(LOCAL, "dfs").getAbsolutePath());
        cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
        FileSystem admin = cluster.getFileSystem();
        // Mode 01777 makes /tmp world-writable with the sticky bit, so alice, who is not the user
        // running the cluster, can create files there.
        admin.mkdirs(new Path("/tmp"));
        admin.setPermission(new Path("/tmp"), new FsPermission((short) 01777));
        defaultFs = "hdfs://localhost:" + cluster.getNameNodePort();
        // The spaces around the address check that the template trims it, because
        // connectsAsUsernameAndCaches expects the URI without them.
        context = start(" " + defaultFs + " ");
        ht = context.getBean(HadoopTemplate.class);
        Files.write(new File(LOCAL, "local.txt").toPath(), DATA);
    }

    @AfterAll
    static void stopCluster() {
        // The context closes first, so the template's connection is released while the NameNode is
        // still running.
        context.close();
        cluster.shutdown();
    }

    /**
     * Command-line arguments override other property sources, so each context gets exactly this
     * address and user alice.
     */
    private static ConfigurableApplicationContext start(String fs) {
        return new SpringApplicationBuilder(HadoopExampleApplication.class)
                .run("--hadoop.default-fs=" + fs, "--hadoop.username=alice");
    }

    /**
     * Every upload copies the same 10-byte DATA file, and returning dst lets a call be nested in
     * an assertion.
     */
    private static String upload(String dst) throws IOException {
        ht.copyFileToHDFS(new File(LOCAL, "local.txt").getPath(), dst);
        return dst;
    }

    @Test
    void connectsAsUsernameAndCaches() throws IOException {
        FileSystem fs = ht.getFs();
        assertThat(fs.getUri().toString()).isEqualTo(defaultFs);
        assertThat(ht.getFs()).isSameAs(fs);
        // The owner being alice shows the template acts as the configured username rather than the
        // process user.
        assertThat(fs.getFileStatus(new Path(upload("/tmp/owned.txt"))).getOwner()).isEqualTo("alice");
        // A blank address falls back to Hadoop's local file system, whose scheme is file.
        try (ConfigurableApplicationContext blank = start("")) {
            assertThat(blank.getBean(HadoopTemplate.class).getFs().getUri().getScheme()).isEqualTo("file");
        }
        // A space in the host and a misspelled scheme both still let the context start, and both
        // fail only on first use with an IOException.
        for (String bad : new String[] {"hdfs://local host:9000", "hfds://localhost:9000"}) {
            try (ConfigurableApplicationContext wrong = start(bad)) {
                assertThatThrownBy(() -> wrong.getBean(HadoopTemplate.class).fileExists("/tmp")).isInstanceOf(IOException.class);
            }
        }
    }

    @Test
    void closeThenUseConnectsAnew() throws IOException {
        FileSystem fs = ht.getFs();
        ht.closeFs();
        assertThat(ht.fileExists("/tmp")).isTrue();
        assertThat(ht.getFs()).isNotSameAs(fs);
        // A second template built from the same properties object is closed, and the bean's own
        // connection must still work afterwards.
        try (ConfigurableApplicationContext shared = new SpringApplicationBuilder(HadoopExampleApplication.class)
                .run("--hadoop.default-fs=" + defaultFs)) {
            HadoopTemplate bean = shared.getBean(HadoopTemplate.class);
            HadoopTemplate other = new HadoopTemplate(bean.getHadoopProperties());
            bean.getFs();
            other.getFs();
            other.closeFs();
            assertThat(bean.fileExists("/tmp")).isTrue();
        }
    }

    @Test
    void pathAndDirectoryExistence() throws IOException {
        String file = upload("/tmp/exists.txt");
        assertThat(ht.fileExists(file)).isTrue();
        assertThat(ht.existFile("/tmp/missing.txt")).isFalse();
        // A whitespace-only path is rejected before any call reaches HDFS.
        assertThatThrownBy(() -> ht.existFile(" ")).isInstanceOf(IllegalArgumentException.class);
        // With the create flag, a missing directory is made together with its parent a and
        // reported as existing. A path that names a file is never treated as a directory.
        assertThat(ht.existDir(file, true)).isFalse();
        assertThat(ht.existDir("/tmp/a/b", false)).isFalse();
        assertThat(ht.existDir("/tmp/a/b", true)).isTrue();
        assertThat(ht.getFs().isDirectory(new Path("/tmp/a/b"))).isTrue();
    }

    @Test
    void mkdirAndDeletedir() throws IOException {
        String file = upload("/tmp/plain.txt");
        // mkdir on an existing file leaves it a file.
        ht.mkdir(file);
        assertThat(ht.getFs().isFile(new Path(file))).isTrue();
        ht.mkdir("/tmp/d");
        upload("/tmp/d/f.txt");
        // Non-recursive delete of a non-empty directory fails, so the recursive call is needed.
        assertThatThrownBy(() -> ht.deletedir("/tmp/d", false)).isInstanceOf(IOException.class);
        ht.deletedir("/tmp/d", true);
        assertThat(ht.fileExists("/tmp/d")).isFalse();
    }

    @Test
    void uploadReadDownload(CapturedOutput output) throws IOException {
        String file = upload("/tmp/up.txt");
        ht.readFile(file);
        assertThat(output.getOut()).contains("hello hdfs");
        File local = new File(LOCAL, "down.txt");
        ht.downLoadFromHDFS(file, local.getPath());
        assertThat(Files.readAllBytes(local.toPath())).isEqualTo(DATA);
        // No .crc checksum file appears beside the download.
        assertThat(new File(LOCAL, ".down.txt.crc")).doesNotExist();
        DistributedFileSystem admin = cluster.getFileSystem();
        admin.mkdirs(new Path("/tmp/full"));
        // Owning the directory as alice makes the failure come from the quota, not from
        // permissions. A storage quota of 1 byte cannot hold the 10-byte file, and the quota
        // exception reaches the caller unwrapped.
        admin.setOwner(new Path("/tmp/full"), "alice", null);
        admin.setQuota(new Path("/tmp/full"), HdfsConstants.QUOTA_DONT_SET, 1);
        assertThatThrownBy(() -> upload("/tmp/full/up.txt")).isInstanceOf(DSQuotaExceededException.class);
    }

    @Test
    void renameAndDelete() throws IOException {
        assertThat(ht.renameMV(upload("/tmp/old.txt"), "/tmp/new.txt")).isTrue();
        assertThat(ht.fileExists("/tmp/old.txt")).isFalse();
        // Renaming a source that no longer exists returns false instead of throwing.
        assertThat(ht.renameMV("/tmp/old.txt", "/tmp/other.txt")).isFalse();
        ht.delete("/tmp/new.txt");
        assertThat(ht.fileExists("/tmp/new.txt")).isFalse();
    }

    @Test
    void listAndBlockLocations(CapturedOutput output) throws IOException {
        upload("/tmp/list/x.txt");
        FileStatus[] statuses = ht.listFile("/tmp/list");
        assertThat(statuses).extracting(s -> s.getPath().getName()).containsExactly("x.txt");
        assertThat(output.getOut().lines()).contains("x.txt");
        BlockLocation[] blocks = ht.getFileBlockLocations("/tmp/list/x.txt");
        // The 10-byte file fits in one block of length 10, and a missing path yields an empty
        // array rather than an exception.
        assertThat(blocks).hasSize(1);
        assertThat(blocks[0].getLength()).isEqualTo(DATA.length);
        assertThat(ht.getFileBlockLocations("/tmp/list/none")).isEmpty();
    }

    @Test
    void isBlank() {
        // Null, empty and whitespace-only strings all count as blank.
        assertThat(ht.isBlank(null)).isTrue();
        assertThat(ht.isBlank("")).isTrue();
        assertThat(ht.isBlank(" \t")).isTrue();
        assertThat(ht.isBlank(" a ")).isFalse();
    }

    @Test
    void demoUploadsAndLists(CapturedOutput output) throws IOException {
        // The demo main uploads from this fixed local path, so the test writes DATA there first.
        File png = new File("d://tmp//1.png");
        png.getParentFile().mkdirs();
        Files.write(png.toPath(), DATA);
        // The full example main runs with its own context, and the shared template then reads the
        // upload as a separate client.
        HadoopExampleApplication.main(new String[] {"--hadoop.default-fs=" + defaultFs, "--hadoop.username=alice"});
        try (var in = ht.getFs().open(new Path("/tmp/up_test.jpg"))) {
            assertThat(in.readAllBytes()).isEqualTo(DATA);
        }
        assertThat(output.getOut().lines()).contains("up_test.jpg");
    }
}
