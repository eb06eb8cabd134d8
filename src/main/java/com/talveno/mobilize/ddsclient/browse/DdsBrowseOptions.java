package com.talveno.mobilize.ddsclient.browse;

public class DdsBrowseOptions {
    public enum Action {
        ListRoot,
        ListDir,
        FileStat,
        DirStat,
        DirFileSize,
        SearchDir
    }

    public enum Prompt {
        AgentName,
        DirFullPath, // it could be file/dir path
        OutputRelativeFilePath,
        DirFileSizeArguments, // it starts with space, like -name "path1,path2,path3"
        MaxResults,
        Depth, // recursion depth; default = 1
        Pattern, // like " *.*, *.dll or abc*.txt "
        IgnoreCase,
    }

    public enum Case {
        ic, noic
    }
}
